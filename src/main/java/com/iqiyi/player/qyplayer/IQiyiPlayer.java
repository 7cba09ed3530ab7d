/*
 * Declares the player's control and query surface. It covers lifecycle calls, output surface and
 * login, movie preparation and playback control, and audio, bitstream, subtitle and picture
 * switches. It also has string command passthroughs and getters for the current state. Events
 * caused by these calls come back through the IQYPlayerHandler carried in the QYPlayerAppInfo
 * given to Initialize.
 */
package com.iqiyi.player.qyplayer;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

public interface IQiyiPlayer {
	//初始化播放器
	public boolean Initialize(final QYPlayerAppInfo app_info, final Context context);
	/**
	 * PumaPlayer's override stops the sensor and then clears its forwarding handler, so after
	 * Release no event reaches the app handler through it.
	 */
	public void Release();
	/**
	 * PumaPlayer's override detaches the window by passing null to SetWindow before sleeping.
	 */
	public void Sleep();
	public void Wakeup();
	public void PauseLoad();
	public void ResumeLoad();
	//设置窗口
	public void SetWindow(final SurfaceHolder surface);
	//设置窗口
	public void SetSurface(final Surface surface);
	//登陆播放器
	public void Login(final QYPlayerUserInfo userinfo);
	//登出播放器
	public void Logout();
	
	
	//播放控制
	public void PrepareMovie(final QYPlayerMovieParams params);
	//设置下一播放节目
	public void SetNextMovie(final QYPlayerMovieParams params);
	public void Start();
	public void Pause();
	public void Resume();
	public void Stop();
	public void SeekTo(final long time);
	
	//切换音轨语言
	public void SwitchAudioStream(final QYPlayerAudioTrackLanguage audiotrack);
	
	//切换码流
	public void SwitchBitStream(final int bitstream);
	//切换字幕语言
	public void SwitchSubtitle(final int language);
	//为当前内容开启码流自适应, lowest: 指定最低下载码流; highest: 指定最高下载码流
	public void StartAdaptiveBitStream(final int lowest, final int highest);
	//跳过片头设置
	public void SkipTitleAndTail(final boolean skip_titles, final boolean skip_trailer);
	//静音
	public void SetMute(final boolean mute);
	//设置各声道音量
	public void SetVolume(final int left, final int right);
	//设置画面比例
	public void SetVideoScale(final int scale);

	//设置窗口矩形
	public void SetVideoRect(final int left, final int top, final int width, final int height);
	
	public void Zoom(final int level);
	//重试
	public void Retry();

	public int SetEnhance(final boolean enable, final int mode, final int record_id);
	public void SetEnhanceParam(final int ug_param);
	
	//广告操作
	public String InvokeAdCommand(final int cmd_id, final String info);
	//播放器扩展功能
	public String InvokeQYPlayerCommand(final int cmd_id, final String info);
	
	// 信息获取
	public boolean GetWaiting();
	public long GetDuration();
	public long GetTime();
	public int GetBufferLength();
	public int[] GetSubtitleLanguages();
	public int GetCurrentSubtitleLanguage();
	public QYPlayerAudioTrackLanguage[] GetAudioTracks();
	public QYPlayerAudioTrackLanguage GetCurrentAudioTrack();
	public int[] GetBitStreams(final QYPlayerAudioTrackLanguage audiotrack);
    public int GetCurrentBitStream();
	/**
	 * PumaPlayer's OnPrepared reads pano_type from this result to decide whether to start its
	 * sensor.
	 */
	public QYPlayerVideoInfo GetVideoInfo();
	public String GetMovieJSON();
	public int GetVideoScale();
	public int GetState();
	public int GetEndStateReason();
	/**
	 * Returns the same QYPlayerError type that OnError delivers.
	 */
	public QYPlayerError GetErrorCode();
	public int GetADCountDown();

	public long GetNativePlayerID();

	public void SnapShot();
};
