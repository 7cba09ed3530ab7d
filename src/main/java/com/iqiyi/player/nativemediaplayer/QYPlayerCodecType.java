/*
 * Int codes 0 to 6 selecting how media is decoded or played, from Software through the ACC_By
 * variants to Online_SystemPlayer.
 */
package com.iqiyi.player.nativemediaplayer;

public class QYPlayerCodecType {
	public static final int Software 	  = 0;
	public static final int SystemPlayer  = 1;
	public static final int ACC_By_SDK    = 2;
    public static final int ACC_By_StageFright = 3;
    public static final int ACC_By_MediaCodec  = 4;
    public static final int ACC_By_MediaCodecEGL  = 5;
    public static final int Online_SystemPlayer  = 6;

	
}
