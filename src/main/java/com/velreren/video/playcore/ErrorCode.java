/*
 * Lists the failure kinds passed to OnError of the player callback.
 */
package com.velreren.video.playcore;

public enum ErrorCode {
	TIME_OUT, REQUEST_ERROR, SERVER_DATA_ERROR, PERMISSION_DENIED, UNKNOW_ERROR 
}
