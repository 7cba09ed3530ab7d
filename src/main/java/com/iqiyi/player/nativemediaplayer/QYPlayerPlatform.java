/*
 * Int codes for device platforms; values run 3 to 9, then jump to 100 for P_Mobile, so they cannot
 * serve as array indices.
 */
package com.iqiyi.player.nativemediaplayer;

public class QYPlayerPlatform {
	public static final int  P_TV 	    = 3;
	public static final int  P_Ipad  	= 4;
	public static final int  P_Iphone  	= 5;
	public static final int  P_GPhone 	= 6;
	public static final int  P_GPad  	= 7;
	public static final int  P_GStick 	= 8;
    public static final int  P_GPhone_VR 	= 9;
	public static final int  P_Mobile 	= 100;
}
