/*
 * User data passed to Login; user_state defaults to -1 and every string to empty.
 */
package com.iqiyi.player.qyplayer;

//用户信息
public class QYPlayerUserInfo {
	public QYPlayerUserInfo()
	{
		this.user_state = -1;
		this.passport_cookie = "";
		this.passport_id = "";
		this.user_mail = "";
		this.extend_info = "";
	}
	
	public int user_state;
	public String passport_cookie;
	public String passport_id;
	public String user_mail;
	public String extend_info;
};
