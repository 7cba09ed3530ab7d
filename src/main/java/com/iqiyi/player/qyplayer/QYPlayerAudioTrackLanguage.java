/*
 * Describes one audio track by language, type and channel type, plus JSON extra data. The
 * no-argument constructor sets channel_type 2 and leaves extend_info null.
 */
package com.iqiyi.player.qyplayer;

//音轨语言
public class QYPlayerAudioTrackLanguage {
	public QYPlayerAudioTrackLanguage()
	{
		this.lang = 0;
		this.type = 0;
		this.channel_type = 2;
	}
	
	public QYPlayerAudioTrackLanguage(final int lang, final int type, final int channel_type, final String extend_info)
	{
		this.lang = lang;
		this.type = type;
		this.channel_type = channel_type;
		this.extend_info = extend_info;
	}
	
	public int lang; //语言
	public int type; //0 native org, 1 rtmpe
	public int channel_type;
	
	public String extend_info; //JSON
};
