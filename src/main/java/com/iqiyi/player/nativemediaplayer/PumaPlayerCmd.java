/*
 * Holds one command ID, PumaPlayerCmdSetDMStatus, with value 0.
 */
package com.iqiyi.player.nativemediaplayer;

public class PumaPlayerCmd {
	
	public static final int PumaPlayerCmdSetDMStatus = 0;
	
}
