/*
 * Player states as bit flags: Idle is 0 and every other state owns a distinct single bit from 0x01
 * to 0x80. Several states can therefore be OR'd into one mask and tested with &.
 */
package com.iqiyi.player.nativemediaplayer;

public class MediaPlayerState {
/** < player states */
	public static final int MPS_Idle =			0x00;
	public static final int MPS_Initialized =	0x01;
	public static final int MPS_Preparing =		0x02;
	public static final int MPS_Prepared =		0x04;
	public static final int MPS_ADPlaying =		0x08;
	public static final int MPS_MoviePlaying =	0x10;
	public static final int MPS_Completed =		0x20;
	public static final int MPS_Error =			0x40;
	public static final int MPS_End =			0x80;
};
