/*
 * Callbacks for player lifecycle, seeking, mute and volume, plus a current-position query.
 */
package com.iqiyi.player.nativemediaplayer;

public interface ISystemPlayer {
	void OnInitialize();
	void OnStart(int startPosition);
	void OnPause();
	void OnResume();
	void OnStop();
	void OnSeekTo(int position);
	void OnSetMute(boolean mute);
	void OnSetVolume(int left, int right);

	int OnCurrentPosition();
}
