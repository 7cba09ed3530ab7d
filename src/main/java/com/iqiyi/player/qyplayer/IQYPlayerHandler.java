/*
 * Events that native playback sends to Java. PumaPlayer implements this interface. After
 * Initialize it is the handler stored in QYPlayerAppInfo, and each method forwards the call
 * unchanged to the app's own handler when one is set. OnPlayerStateChanged and OnPrepared also
 * start or stop PumaPlayer's sensor.
 */
package com.iqiyi.player.qyplayer;

//此接口的实现必须保持native层与Java层定义一致
public interface IQYPlayerHandler {
	// calback, 由native层调用

	void OnSeekSuccess(final long time);

	void OnWaiting(final boolean is_waiting);

	// extend messages
	void OnPlayerStateChanged(final int to_state);

	void OnVideoRenderAreaChanged(final int x, final int y, final int width, final int height);

	void OnBitStreamChanging(final int from_bitstream, final int to_bitstream, final int duration);
	
	void OnBitStreamChanged(final int from_bitstream, final int to_bitstream);

	void OnTrialWatching(final int type, final long num, final long time, final String extend_info);

	void OnShowSubtitle(final String content);

	void OnSubtitleLanguageChanged(final int current_subtitle_lang);

	void OnStart();

	void OnError(final QYPlayerError error);
	
	void OnSendPingback(final int id, final int value);

	void OnLiveStreamCallback(final int cmd, final String info);

	void OnAudioTrackChanging(final QYPlayerAudioTrackLanguage from_audiotrack, final QYPlayerAudioTrackLanguage to_audiotrack, final int duration);

	void OnAudioTrackChanged(final QYPlayerAudioTrackLanguage audiotrack, final QYPlayerAudioTrackLanguage to_audiotrack);

	void OnAdPrepared();

	/**
	 * PumaPlayer reads GetVideoInfo here and starts its sensor before forwarding when pano_type
	 * exceeds 1.
	 */
	void OnPrepared();
	
	void OnAdCallback(final int cmd, final String info);

	void OnQYPlayerCallback(final int cmd, final String info);

	void OnGotAudioData(final int type, final byte[] audio_data, final int audio_data_len, final double pts, final double video_pts);

	void OnSnapShot(final byte[] bytedata, final int width, final int height, final int format);
};
