/*
 * Bundles what Initialize needs: event handler, settings, user info and a JSON extend string.
 */
package com.iqiyi.player.qyplayer;

//播放器设置信息
public class QYPlayerAppInfo {
	public IQYPlayerHandler handler;
	
	public QYPlayerSettings settings;
	public QYPlayerUserInfo userinfo;
	
	//JSON
	public String extend_info; 

	public QYPlayerAppInfo()
	{
		this.handler = null;
		this.settings = null;
		this.userinfo = null;
		this.extend_info = "";
	}
};
