/*
 * Global settings passed to the static InitializeIQiyiPlayer, separate from the per-player
 * QYPlayerAppInfo. The constructor sets every string to empty and every number or flag to zero or
 * false, so a freshly built instance has no null field.
 */
package com.iqiyi.player.qyplayer;

//播放器初始化信息
public class QYPlayerParams {
	public QYPlayerParams()
	{
		this.platform = 0;
		this.platform_code = "";
		this.print_in_console = false;
		this.log_path_file = "";
		this.config_root_directory = "";
		this.data_root_directory = "";
		this.module_path_json = "";
        this.global_domain = "";
		this.max_memory_size = 0;
		this.app_version = "";
		this.device_id = "";
		this.p1_id = 0;
		this.p2_id = 0;
		this.extend_info = "";
	};
	
	public int platform; //型号
	public String platform_code; //编码
	public String app_version;
	public boolean print_in_console; //是否输出到终端

	public String log_path_file; //日志文件名
	public String config_root_directory;
	public String data_root_directory;
    public String global_domain;
	public String module_path_json; //动态库名称
	public int max_memory_size; //播放器使用的最大内存数目
	public String device_id;
	public int p1_id;
	public int p2_id;
	public String extend_info;
};
