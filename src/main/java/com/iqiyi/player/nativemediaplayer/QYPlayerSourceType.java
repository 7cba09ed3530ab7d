/*
 * Int codes 0 to 11 for the kind of media source, covering container formats such as MP4, stream
 * protocols such as HLS and RTMP, and local files, with AT_Unknown at 0 as the neutral value.
 */
package com.iqiyi.player.nativemediaplayer;

public class QYPlayerSourceType {
	public static final int AT_Unknown 			= 0;
	public static final int AT_IQIYI 			= 1;
	public static final int AT_PPS			    = 2;
	public static final int AT_M3U8			    = 3;
	public static final int AT_MP4			    = 4;
	public static final int AT_LIVE				= 5;
	public static final int AT_LOCAL			= 6;
	public static final int AT_PFVS 			= 7;
	public static final int AT_CLOUDVIDEO		= 8;
	public static final int AT_CLOUDQSV 		= 9;
	public static final int AT_HLS 				= 10;
	public static final int AT_RTMP 			= 11;
}
