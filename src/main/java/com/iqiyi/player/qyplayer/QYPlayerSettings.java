package com.iqiyi.player.qyplayer;

//播放设置信息
public class QYPlayerSettings {
	/**
	 * Defaults: bitstream 1, the adaptive range from 96 to 2 with adaptive mode off, and preload
	 * starting 30000 before the end.
	 */
	public QYPlayerSettings()
	{
		this.preload_offset_endtime = 30000;
		this.skip_titles = false;
		this.skip_trailer = false;
		this.mute = false;
		this.adaptive_bitstream = false;
		// bs_lowest and bs_highest take effect only when adaptive_bitstream is true.
		this.bs_lowest = 96;
		this.bs_highest = 2;
		this.scale = 0;
		this.bitstream = 1; 
		// A fresh default audio-track object, so settings instances never share one.
		this.audiotrack_lang = new QYPlayerAudioTrackLanguage();
		this.subtitle_lang = 0;
		this.subtitle_render = 0;
		this.codec_type = 0;
		this.codec_flag1 = 0;
		this.codec_flag2 = 0;
		this.extend_info = "";
	}

	//brief 跳过片头
	public boolean skip_titles;
	//brief 跳过片尾
	public boolean skip_trailer;
	//brief 静音
	public boolean mute;
	//视频画面比例
	public int scale;
	//码流(当码流自适应关闭时)
	public int bitstream; 

	//SUBTITLE
	//语言类型及是否打开
	public int subtitle_lang;
	//字幕渲染模式
	public int subtitle_render;
	
	//编码
    public int codec_type;
	
	//语言类型及是否打开
	public QYPlayerAudioTrackLanguage audiotrack_lang;

	// adaptive bit stream settings
	public boolean adaptive_bitstream;
	// adaptive bit stream range
	public int bs_lowest;
	/**
	 * Compared by the native player as bitstream ids, not as ordered sizes.
	 */
	public int bs_highest;

	//////////////////////////
    public int preload_offset_endtime;
	/**
	 * Passed to the native codec setup; both default to 0.
	 */
	public int codec_flag1;
	public int codec_flag2;
	//扩展字段, 以JSON传递
	public String extend_info;
};
