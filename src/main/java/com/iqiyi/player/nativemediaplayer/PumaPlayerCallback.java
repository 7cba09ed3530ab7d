/*
 * Consecutive int IDs 0 through 11, one per player callback kind. They are plain int constants,
 * not an enum, so any received int outside 0 to 11 simply matches none of them and values can be
 * switched on directly.
 */
package com.iqiyi.player.nativemediaplayer;

public class PumaPlayerCallback {
	
	public static final int PumaPlayerCallbackLimitBitstream  = 0;
	public static final int PumaPlayerCallbackForcePlayAd = 1;
	public static final int PumaPlayerCallbackKeepAlive  = 2;
	public static final int PumaPlayerCallbackVIPState  = 3;
	public static final int PumaPlayerCallbackChangeBitstream  = 4;
	public static final int PumaPlayerCallbackLiveBaseTimeStamp = 5;
	public static final int PumaPlayerCallbackAuthBossResult = 6;
	public static final int PumaPlayerCallbackDataReady = 7;
	public static final int PumaPlayerCallbackSwitchAudioDefault = 8;
	public static final int PumaPlayerCallbackSystemPlayerInfo = 9;
	public static final int PumaPlayerCallbackRecreateSurface = 10;
	public static final int PumaPlayerCallbackOpenCodecFailed = 11;
	
}
