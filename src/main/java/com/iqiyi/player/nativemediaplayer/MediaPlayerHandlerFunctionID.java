/*
 * Gives a fixed integer code to each kind of event the player can report back, running from 1 to
 * 23. Values 11 and 22 are not used, so the twenty codes cannot serve as array indexes or as a
 * count. Like any static final int, a changed value reaches only code that is recompiled.
 */
package com.iqiyi.player.nativemediaplayer;

public class MediaPlayerHandlerFunctionID {
	public static final int OnSeekSuccess =						1;
	public static final int OnError =							2;
	public static final int OnWaiting =							3;
	public static final int OnPlayerStateChanged =				4;
	public static final int OnVideoRenderAreaChanged =			5;
	public static final int OnBitStreamChanging =				6;
	public static final int OnBitStreamChanged =				7;
	public static final int OnTryAndSee =						8;
	public static final int OnSubtitle =						9;
	public static final int OnStart =							10;
	/**
	 * Code 11 is skipped between OnStart and OnSendPingback.
	 */
	public static final int OnSendPingback =					12;
	public static final int OnP2PCallback =						13;
	public static final int OnAdCallback =						14;
	public static final int OnLiveStreamCallback =				15;
	public static final int OnAudioTrackChanging =				16;
	public static final int OnAudioTrackChanged =				17;
	public static final int OnAdPrepared =						18;
	public static final int OnPrepared =						19;
	public static final int OnSubtitleLanguageChanged =			20;
	public static final int OnQYPlayerCallback =				21;
	/**
	 * Code 22 is skipped, so this entry sits at 23 rather than straight after 21.
	 */
	public static final int OnSubtitleChanged =					23;
};
