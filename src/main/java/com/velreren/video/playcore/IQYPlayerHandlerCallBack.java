package com.velreren.video.playcore;

/**
 * Callbacks for player state, seek and error events.
 */
public interface IQYPlayerHandlerCallBack {
	/**
	 * Need to convert int to the real state
	 */
	public void OnPlayerStateChanged(int state);
	public void OnSeekSuccess(long position);
	public void OnWaiting(boolean send_start);
	public void OnError(ErrorCode error);
}
