/*
 * Holds a logo flag and position; the constructor and Reset clear them to false and 0.
 */
package com.iqiyi.player.nativemediaplayer;

public class LogoInfo {
    public boolean has_logo = false;
    public int position = 0;
    
    public LogoInfo() {
        Reset();
    }
    
    public void Reset() {
        has_logo = false;
        position = 0;
    }
}
