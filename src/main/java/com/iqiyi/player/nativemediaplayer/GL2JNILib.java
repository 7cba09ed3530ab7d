/*
 * Native entry points for a GL renderer, implemented outside Java.
 */
package com.iqiyi.player.nativemediaplayer;

public class GL2JNILib {
    public static native void init(int width, int height);
    public static native void step();
    public static native void destroy();
    public static native int needRedraw();
}
