/*
 * Three int constants for play type, with 0 meaning unknown.
 */
package com.iqiyi.player.nativemediaplayer;

public class PlayType {
	public static final int E_PlayType_Unknown = 0;
	public static final int E_PlayType_Native = 1;
	public static final int E_PlayType_RealSystem = 2;
}
