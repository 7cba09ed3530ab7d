/*
 * Error payload for OnError and GetErrorCode. The no-argument constructor zeroes both codes and
 * leaves both strings null.
 */
package com.iqiyi.player.qyplayer;

public class QYPlayerError {
	public QYPlayerError()
	{
		this.code = 0;
		this.response_code = 0;

	}
	
	public QYPlayerError(final int code, final int response_code, final String server_code, final String extend_info)
	{
		this.code = code;
		this.response_code = response_code;
		this.server_code = server_code;
		this.extend_info = extend_info;
	}

	public int code;
	public int response_code;
	
	public String server_code;
	public String extend_info; // JSON
};
