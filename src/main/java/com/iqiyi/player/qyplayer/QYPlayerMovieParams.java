/*
 * Describes one item for PrepareMovie or SetNextMovie. The defaults leave every string empty, set
 * type to 1, and set start_time to -1, which is distinct from any millisecond offset of zero or
 * above.
 */
package com.iqiyi.player.qyplayer;

//播放内容信息
public class QYPlayerMovieParams {
	public QYPlayerMovieParams()
	{
		this.type = 1;
		this.tvid = "";
		this.vid = "";
		this.vrs_param = "";
		this.vrs_vd_data = "";
		this.extend_info = "";
		this.cupid_vvid = 0;
		this.is_charge = false;
		this.start_time = -1;
		this.is_video_offline = false;
		this.filename = "";
	}
	
	public int type;
	
	public String tvid;
	public String vid;

	//此参数可选
	public boolean is_charge;
	//此参数可选，单位为毫秒
	public long start_time;
	//是否是视频下载
	public boolean is_video_offline;
	
	public String filename;

	//vrs编码参数或本地URL地址,UTF8编码
	public String vrs_param;
	//当设置为视频下载时,为vrs返回vd数据
	public String vrs_vd_data;

	//JSON
	public String extend_info;
	public int cupid_vvid;
};
