/*
 * Holds the player's report on the current video (ids, stream, codec and timing fields) as public
 * fields. The constructor calls Reset, so a new object and a reset one hold the same defaults.
 */
package com.iqiyi.player.qyplayer;

public class QYPlayerVideoInfo {
	public boolean valid;
	public String tvid;
	public String albumid;
	public int bitstream;
	public boolean has_audio;
	public boolean has_video;
	public boolean hw_acc;
	public int height;
	public int width;
	public int dropped_frames;
	public int  frame_rate;
	public String video_codec;
	public String audio_codec;
	public long total_play_time;
	public long total_current_movie_play_time;
	public int title_time;
	public int trailer_time;

    public int speed;
    public int average_speed;
    public int dimension_type;
    public int pano_type;
    public int stream_type;
    public int vr_render_type;
    public String extend_info;

    public QYPlayerVideoInfo()
    {
        Reset();
    }

    public void Reset()
    {
        // Several defaults are not zero: bitstream is 2, the codecs are h264 and aac, pano_type
        // and stream_type are 1, and title_time, trailer_time and vr_render_type are -1.
        valid = false;
        tvid = "";
        albumid = "";
        bitstream = 2;
        has_audio = false;
        has_video = false;
        hw_acc = false;
        height = 0;
        width = 0;
        dropped_frames = 0;
        frame_rate = 0;
        video_codec = "h264";
        audio_codec = "aac";
        total_play_time = 0;
        total_current_movie_play_time = 0;
        title_time = -1;
        trailer_time = -1;
        dimension_type = 0;
        pano_type = 1;
        stream_type = 1;
        vr_render_type = -1;
    }
}
