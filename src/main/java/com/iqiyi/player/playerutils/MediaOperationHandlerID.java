package com.iqiyi.player.playerutils;

/**
 * Event ids that native code sends to OnNativeCallback; they must match the native definitions.
 */
public class MediaOperationHandlerID {
	public static final int OnError = 1; // (String result)
	public static final int OnProgress = 2; //(float progress)
	public static final int OnComplete = 3; //(String result)
}
