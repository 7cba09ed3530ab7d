/*
 * Type codes passed to the MediaOperation constructor to select the native operation.
 */
package com.iqiyi.player.playerutils;

public class MediaOperationType {
	public static final int MEDIA_OP_CUT_GIF = 0;
	public static final int MEDIA_OP_SNAPSHOT = 1;
}
