/*
 * Integer command codes: audio passthrough 0, 3D mode 1, VR parameters 2.
 */
package com.iqiyi.player.nativemediaplayer;

public class MediaPlayerCmd {
	public static final int MediaPlayerCmdSetAudioPassthrough = 0;
	public static final int MediaPlayerCmdSet3DMode           = 1;
	public static final int MediaPlayerCmdSetVRParams         = 2;
}
