/*
 * Settings passed to InitializeIQiyiP2PModule. The defaults give platform 6, both cache limits 0
 * and empty strings; max_cache_file_size is a long, unlike max_cache_size.
 */
package com.iqiyi.player.qyplayer;

//P2P参数
public class QYPlayerP2PParams {
	public QYPlayerP2PParams()
	{
		this.platform = 6;
		this.platform_code = "";
		this.type = 0;
		this.max_cache_size = 0;
		this.max_cache_file_size = 0;
		this.device_id = "";
		this.extend_info = "";
	}
	
	public int platform; //型号
	public String platform_code; //编码
	public int type; //客户端类型
	public int max_cache_size; //最大缓存容量 MB
	public long max_cache_file_size; //最大片源文件缓存容量MB
	public String device_id; //内外网设备ID号
	public String extend_info; //JSON
};
