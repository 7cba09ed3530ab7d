/*
 * Adapts the IQiyiPlayer interface to a native player identified by a long handle. Most operations
 * serialize their arguments into a JSON string, send it with a numeric function id through the
 * single native entry NIM, and parse the JSON string that comes back. Initialize must run first:
 * it packs settings and user info into one JSON object, passes it with a callback bridge to
 * native_InitMediaPlayer, and on success registers a headset-plug receiver. That receiver,
 * Initialize and Start share headset_connected_ and route audio to speaker or headset through
 * command 2007. Most getters fall back to fixed defaults on empty or unparsable replies, and
 * Release unregisters the receiver before releasing the native player.
 */
package com.iqiyi.player.nativemediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.iqiyi.player.qyplayer.IQiyiPlayer;
import com.iqiyi.player.qyplayer.QYPlayerAppInfo;
import com.iqiyi.player.qyplayer.QYPlayerAudioTrackLanguage;
import com.iqiyi.player.qyplayer.QYPlayerError;
import com.iqiyi.player.qyplayer.QYPlayerMovieParams;
import com.iqiyi.player.qyplayer.QYPlayerUserInfo;
import com.iqiyi.player.qyplayer.QYPlayerUtils;
import com.iqiyi.player.qyplayer.QYPlayerVideoInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeMediaPlayerBridge implements IQiyiPlayer{
	/**
	 * Builds the init JSON as {settings, user, extend_info}. A null settings or userinfo leaves
	 * that sub-object empty rather than omitted. A JSONException stops filling at the failing put,
	 * but whatever was built so far is still sent. The callback bridge field must be set first,
	 * because InitMediaPlayer reads native_player_handler_bridge rather than its own argument.
	 */
	public boolean Initialize(QYPlayerAppInfo appinfo, Context ctx) {
		this.native_player_handler_bridge = new NativeMediaPlayerCallbackBridge(appinfo.handler);
		JSONObject obj_initJsonObject = new JSONObject();
		// audio_manager_ is fetched before the native call and is used after success to read the
		// initial wired-headset state. It is not cleared if init fails.
		audio_manager_ = (AudioManager)(ctx.getSystemService(Context.AUDIO_SERVICE));
		try {
			JSONObject obj_setting = new JSONObject();
			if(appinfo.settings != null) {
				obj_setting.put("preload_offset_endtime", appinfo.settings.preload_offset_endtime);
				obj_setting.put("skip_titles", appinfo.settings.skip_titles ? 1 : 0);
				obj_setting.put("skip_trailer", appinfo.settings.skip_trailer ? 1 : 0);
				obj_setting.put("mute", appinfo.settings.mute ? 1 : 0);
				obj_setting.put("adaptive_bitstream", appinfo.settings.adaptive_bitstream ? 1 : 0);
				obj_setting.put("bs_lowest", appinfo.settings.bs_lowest);
				obj_setting.put("bs_highest", appinfo.settings.bs_highest);
				obj_setting.put("scale", appinfo.settings.scale);
				obj_setting.put("bitstream", appinfo.settings.bitstream);
				// The dotted names are flat keys in obj_setting, not nested objects.
				// settings.audiotrack_lang is dereferenced without a check, so it must be non-null
				// whenever settings is.
				obj_setting.put("audiotrack_lang.lang", appinfo.settings.audiotrack_lang.lang);
				obj_setting.put("audiotrack_lang.type", appinfo.settings.audiotrack_lang.type);
				obj_setting.put("audiotrack_lang.channel_type", appinfo.settings.audiotrack_lang.channel_type);
				obj_setting.put("subtitle_lang", appinfo.settings.subtitle_lang);
				obj_setting.put("codec_type", appinfo.settings.codec_type);
				obj_setting.put("subtitle_render", appinfo.settings.subtitle_render);
				obj_setting.put("codec_flag1", appinfo.settings.codec_flag1);
				obj_setting.put("codec_flag2", appinfo.settings.codec_flag2);
				obj_setting.put("extend_info", appinfo.settings.extend_info);
			}
			JSONObject obj_user = new JSONObject();
			if (appinfo.userinfo != null) {
				obj_user.put("user_state", appinfo.userinfo.user_state);
				obj_user.put("passport_cookie", appinfo.userinfo.passport_cookie);
				obj_user.put("passport_id", appinfo.userinfo.passport_id);
				obj_user.put("user_mail", appinfo.userinfo.user_mail);
				obj_user.put("extend_info", appinfo.userinfo.extend_info);
			}
			obj_initJsonObject.put("settings", obj_setting);
			obj_initJsonObject.put("user", obj_user);
			obj_initJsonObject.put("extend_info", appinfo.extend_info);
		}catch (JSONException e) {
			e.printStackTrace();
		}
		String init_info = obj_initJsonObject.toString();
		boolean success = InitMediaPlayer(native_media_player_object, init_info, native_player_handler_bridge);
		if (success) {
			try {
				// A receiver left by an earlier successful Initialize is unregistered first, so
				// repeated initialization leaves only one registered.
				if (headsetPlugReceiver_ != null && ctx_ != null) {
					ctx_.unregisterReceiver(headsetPlugReceiver_);
					headsetPlugReceiver_ = null;
				}
				headsetPlugReceiver_ = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                    	// The receiver reads the integer "state" extra. A value of 0 marks the
                    	// headset as unplugged and routes audio to the speaker, and 1 marks it as
                    	// plugged and routes audio away from the speaker. An intent without the
                    	// extra, or with any other value, changes nothing.
                    	if (intent.hasExtra("state")){
                    		if (intent.getIntExtra("state", 0) == 0) {
                    			headset_connected_ = false;
                    			_SetEndPoint(true);
                    		}
                    		else if (intent.getIntExtra("state", 0)== 1){
                    			headset_connected_ = true;
                    			_SetEndPoint(false);
                    	    }
                    	}
                    }
                };
                
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.intent.action.HEADSET_PLUG");
                ctx.registerReceiver(headsetPlugReceiver_, intentFilter);
                // ctx_ is stored only after registration succeeds, so later unregister calls use
                // the same context that registered the receiver.
                ctx_ = ctx;
			}
			catch(Throwable e){
				e.printStackTrace();
			}
			// The current wired-headset state is read directly, so headset_connected_ and the
			// endpoint are set right after init, independent of when the receiver first fires.
			if (audio_manager_ != null) {
				if (!audio_manager_.isWiredHeadsetOn()) {
					headset_connected_ = false;
					_SetEndPoint(true);
					Log.d("CLog", "AudioManager SetEndPoint: Speaker true");
				}else {
					headset_connected_ = true;
					_SetEndPoint(false);
					Log.d("CLog", "AudioManager SetEndPoint: Speaker false");
				}
			}else{
				Log.e("CLog", "AudioManager null");
			}
		}
		else {
			// On failure a receiver registered by an earlier Initialize is unregistered and dropped.
			if (headsetPlugReceiver_ != null && ctx_ != null) {
				ctx_.unregisterReceiver(headsetPlugReceiver_);
			}
			headsetPlugReceiver_ = null;
			ctx_ = null;
		}
		return success;
	}
	
	/**
	 * Stores the native handle that InvokeMethod passes to every NIM call and that InitMediaPlayer
	 * passes to native_InitMediaPlayer.
	 */
	public NativeMediaPlayerBridge(long native_media_player) { this.native_media_player_object = native_media_player; }
	public long GetNativePlayerID() { return 0L; }
	public boolean InitMediaPlayer(long media_player, String init_info, NativeMediaPlayerCallbackBridge callback) {
		// Forwards to native_InitMediaPlayer using the stored handle and callback-bridge fields.
		return native_InitMediaPlayer(native_media_player_object, init_info, native_player_handler_bridge);
	}
	
	public void Login(QYPlayerUserInfo user) {
		JSONObject obj = new JSONObject();
		String json_param = "";
		try {
			// user must be non-null. Each field is copied under the same key used for the user
			// object in Initialize.
			obj.put("user_state", user.user_state);
			obj.put("passport_cookie", user.passport_cookie);
			obj.put("passport_id", user.passport_id);
			obj.put("user_mail", user.user_mail);
			obj.put("extend_info", user.extend_info);
			json_param = obj.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		// Login runs on the native side. If serialization fails, json_param stays ""
		// and an empty string is sent instead of a JSON object.
		InvokeMethod(MediaPlayerFunctionID.Login, json_param);
		return;
	}
	
	public void Logout() {
		InvokeMethod(MediaPlayerFunctionID.Logout, "{}");
		return;
	}
	
	public void PrepareMovie(QYPlayerMovieParams movie_params) {
		JSONObject obj = new JSONObject();
		String json_param = "";
		try {
			obj.put("type", movie_params.type);
			obj.put("filename", movie_params.filename);
			obj.put("tvid", movie_params.tvid);
			obj.put("vid", movie_params.vid);
			obj.put("cupid_vvid", movie_params.cupid_vvid);
			// is_charge and is_video_offline are sent as 1 or 0, matching the integer-flag style
			// of the other payloads.
			obj.put("is_charge", movie_params.is_charge ? 1 : 0);
			obj.put("start_time", movie_params.start_time);
			obj.put("is_video_offline", movie_params.is_video_offline ? 1 : 0);
			obj.put("vrs_param", movie_params.vrs_param);
			obj.put("vrs_vd_data", movie_params.vrs_vd_data);
			obj.put("extend_info", movie_params.extend_info);
			json_param = obj.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		// SetNextMovie builds this same payload and sends it as SetNextMovie instead of PrepareMovie.
		InvokeMethod(MediaPlayerFunctionID.PrepareMovie, json_param);
		return;
	}
	
	public String GetMovieJSON() {
		// Returns the native reply string as is, without parsing.
		return InvokeMethod(MediaPlayerFunctionID.GetMovieJSON, "{}");
	}
	
	public QYPlayerVideoInfo GetVideoInfo() {
		String str_info = InvokeMethod(MediaPlayerFunctionID.GetVideoInfo, "{}");
		QYPlayerVideoInfo video_info = new QYPlayerVideoInfo();
		// An empty reply yields a default-constructed QYPlayerVideoInfo. Fields are filled in
		// order, and parsing stops at the first missing or mistyped key, so a partial reply
		// returns an object with the earlier fields set and the rest at their defaults.
		if (str_info.isEmpty()) {
			return video_info;
		}
		
		try {
			JSONObject json = new JSONObject(str_info);
			video_info.valid = json.getBoolean("valid");
			video_info.tvid = json.getString("tvid");
			video_info.albumid = json.getString("albumid");
			video_info.bitstream = json.getInt("bitstream");
			video_info.has_audio = json.getBoolean("has_audio");
			video_info.hw_acc = json.getBoolean("hw_acc");
			video_info.height = json.getInt("height");
			video_info.width = json.getInt("width");
			video_info.frame_rate = json.getInt("frame_rate");
			video_info.dropped_frames = json.getInt("dropped_frames");
			video_info.average_speed = json.getInt("average_speed");
			video_info.speed = json.getInt("speed");
			video_info.video_codec = json.getString("video_codec");
			video_info.audio_codec = json.getString("audio_codec");
			video_info.total_play_time = json.getInt("total_play_time");
			video_info.total_current_movie_play_time = json.getInt("total_current_movie_play_time");
			video_info.title_time = json.getInt("title_time");
			video_info.trailer_time = json.getInt("trailer_time");
			video_info.dimension_type = json.getInt("dimension_type");
			video_info.pano_type = json.getInt("pano_type");
			video_info.stream_type = json.getInt("stream_type");
			video_info.vr_render_type = json.getInt("vr_render_type");
			video_info.extend_info = json.getString("extend_info");
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return video_info;
	}
	
	/**
	 * Sends the same payload as PrepareMovie, and only the function id differs, so any key change
	 * must be made in both methods.
	 */
	public void SetNextMovie(QYPlayerMovieParams movie_params) {
		String json_param = "";
		try {
			JSONObject obj = new JSONObject();
			obj.put("type", movie_params.type);
			obj.put("filename", movie_params.filename);
			obj.put("tvid", movie_params.tvid);
			obj.put("vid", movie_params.vid);
			obj.put("cupid_vvid", movie_params.cupid_vvid);
			obj.put("is_charge", movie_params.is_charge ? 1 : 0);
			obj.put("start_time", movie_params.start_time);
			obj.put("is_video_offline", movie_params.is_video_offline ? 1 : 0);
			obj.put("vrs_param", movie_params.vrs_param);
			obj.put("vrs_vd_data", movie_params.vrs_vd_data);
			obj.put("extend_info", movie_params.extend_info);
			json_param = obj.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		InvokeMethod(MediaPlayerFunctionID.SetNextMovie, json_param);
		return;
	}
	/**
	 * Sends the audio track description and expects a reply shaped {size, streams:[{stream}]}. The
	 * array length comes from size, and when size is 0 the streams key is not read. An empty reply
	 * or any parse error returns null, while a reply with size 0 returns an empty array.
	 */
	public int[] GetBitStreams(QYPlayerAudioTrackLanguage audio_trace){
		String json_param = "";
		try {
			JSONObject obj = new JSONObject();
			obj.put("lang", audio_trace.lang);
			obj.put("type", audio_trace.type);
			obj.put("channel_type", audio_trace.channel_type);
			obj.put("extend_info", audio_trace.extend_info);
			json_param = obj.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		String json_return = InvokeMethod(MediaPlayerFunctionID.GetBitStreams, json_param);
		if (!json_return.isEmpty()) {
			try {
				JSONObject obj_return = new JSONObject(json_return);
				int bs_size = obj_return.getInt("size");
				int[] streams = new int[bs_size];
				if (bs_size > 0){
					JSONArray jsonArray = obj_return.getJSONArray("streams");
					for (int i = 0; i < jsonArray.length(); ++i) {
						 JSONObject item = jsonArray.getJSONObject(i);
						 streams[i] = item.getInt("stream");
					}
				}
				return streams;
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * Returns null on an empty reply or a parse error, and a zero-length array when size is 0.
	 * Otherwise each streams entry becomes a QYPlayerAudioTrackLanguage at the same index.
	 */
	public QYPlayerAudioTrackLanguage[] GetAudioTracks(){
		String str_info = InvokeMethod(MediaPlayerFunctionID.GetAudioTracks, "{}");
		if (str_info.isEmpty()) {
			return null;
		}
		
		try {
			JSONObject json = new JSONObject(str_info);
			int at_size = json.getInt("size");
			QYPlayerAudioTrackLanguage[] at = new QYPlayerAudioTrackLanguage[at_size];
			if (at_size > 0){
				JSONArray jsonArray = json.getJSONArray("streams");
				for (int i = 0; i < jsonArray.length(); ++i) {
					JSONObject item = jsonArray.getJSONObject(i);
					QYPlayerAudioTrackLanguage atl = new QYPlayerAudioTrackLanguage();
					atl.lang = item.getInt("lang");
					atl.type = item.getInt("type");
					atl.channel_type = item.getInt("channel_type");
					atl.extend_info = item.getString("extend_info");
					at[i] = atl;
				}
			}
			return at;
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	public int[] GetSubtitleLanguages(){
		String info = InvokeMethod(MediaPlayerFunctionID.GetSubtitleLanguages, "{}");
		if (info.isEmpty()) return null;
		
		try {
			JSONObject json = new JSONObject(info);
			int sl_size = json.getInt("size");
			int[] sl = new int[sl_size];
			// Unlike the two list getters above, langs is read before the size check. The key must
			// therefore be present even when size is 0, or the method returns null.
			JSONArray jsonArray = json.getJSONArray("langs");
			if (sl_size > 0){
				for (int i = 0; i < jsonArray.length(); ++i) {
					JSONObject item = jsonArray.getJSONObject(i);
					sl[i] = item.getInt("lang");
				}
			}
			return sl;
		}catch (JSONException e){
			e.printStackTrace();
		}
		return null;
	}
	
	public int GetCurrentSubtitleLanguage() {
		String info = InvokeMethod(MediaPlayerFunctionID.GetCurrentSubtitleLanguage, "{}");
		// Both an empty reply and a parse failure return 0, so 0 cannot be told apart from a
		// language the native side reports as 0.
		if (info.isEmpty()) return 0;
		try {
			JSONObject json = new JSONObject(info);
			int current_lang = json.getInt("subtitlelanguage");
			return current_lang;
		}catch (JSONException e){
			e.printStackTrace();
		}
		return 0;
	}
	
	public QYPlayerAudioTrackLanguage GetCurrentAudioTrack() {
		String info = InvokeMethod(MediaPlayerFunctionID.GetCurrentAudioTrack, "{}");
		// Always returns an object, using a default-constructed one when the reply is empty or
		// unparsable.
		if (info.isEmpty()) return new QYPlayerAudioTrackLanguage();
		
		try {
			JSONObject json = new JSONObject(info);
			QYPlayerAudioTrackLanguage at = new QYPlayerAudioTrackLanguage();
			at.lang = json.getInt("lang");
			at.type = json.getInt("type");
			at.channel_type = json.getInt("channel_type");
			at.extend_info = json.getString("extend_info");
			return at;
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return new QYPlayerAudioTrackLanguage();
	}
	
	public int GetCurrentBitStream() {
		String info = InvokeMethod(MediaPlayerFunctionID.GetCurrentBitStream, "{}");
		if (!info.isEmpty()) {
			try {
				JSONObject json = new JSONObject(info);
				int current_bs = json.getInt("bs");
				return current_bs;
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Falls back to 2 rather than 0 when the reply is empty or unparsable.
		return 2;
	}
	public long GetDuration() {
		String info = InvokeMethod(MediaPlayerFunctionID.GetDuration, "{}");
		if (!info.isEmpty()) {
			try {
				JSONObject json = new JSONObject(info);
				// Read as a long. An empty or bad reply gives 0.
				long duration = json.getLong("duration");
				return duration;
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	public long GetTime() {
		// The function id is GetCurrentTime, while the reply key is "time".
		String info = InvokeMethod(MediaPlayerFunctionID.GetCurrentTime, "{}");
		if (!info.isEmpty()) {
			try {
				JSONObject json = new JSONObject(info);
				long current_time = json.getLong("time");
				return current_time;
			}catch (JSONException e){
				e.printStackTrace();
			}
		}
		return 0;
	}
	public int GetBufferLength() {
		String info = InvokeMethod(MediaPlayerFunctionID.GetBufferLength, "{}");
		if (!info.isEmpty()) {
			try {
				JSONObject json = new JSONObject(info);
				// The reply key is "buffer_length". An empty or bad reply gives 0.
				int buffer_time = json.getInt("buffer_length");
				return buffer_time;
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	/**
	 * Before each start, the audio endpoint is resent from headset_connected_. Command 2006 is
	 * then sent with enable 0 when the utility reports post-processing support and enable 1
	 * otherwise. Only after both commands is Start invoked.
	 */
	public void Start() {
		if (headset_connected_) {
			_SetEndPoint(false);
		}
		else {
			_SetEndPoint(true);
		}
		if(QYPlayerUtils.IsDolbyAudioPostprocessingSupported()) {
			_SetDapOn(false);
		}
		else {
			_SetDapOn(true);
		}
		InvokeMethod(MediaPlayerFunctionID.Start, "{}");
	}
	private void _SetDapOn(boolean dap_on) {
		if(dap_on) {
			// Command 2006 is sent through the generic QYPlayer command channel, wrapped by
			// InvokeQYPlayerCommand into InvokePumaPlayerCommand.
			InvokeQYPlayerCommand(2006, "{\"enable\":1}");
		}
		else {
			InvokeQYPlayerCommand(2006, "{\"enable\":0}");
		}
	}
	/**
	 * Command 2007 carries speaker 1 for the loudspeaker and speaker 0 when a headset is
	 * connected. The params value is itself a JSON string, nested as text inside
	 * InvokeQYPlayerCommand's payload.
	 */
	private void _SetEndPoint(boolean speaker_on) {
		if(speaker_on) {
			InvokeQYPlayerCommand(2007, "{\"speaker\":1}");
		}
		else {
			InvokeQYPlayerCommand(2007, "{\"speaker\":0}");
		}
	}
	public void Pause(){ InvokeMethod(MediaPlayerFunctionID.Pause, "{}"); }
	public void Resume() { InvokeMethod(MediaPlayerFunctionID.Resume, "{}"); }
	public void Stop() { InvokeMethod(MediaPlayerFunctionID.Stop, "{}"); }
	public void SeekTo(long msec) {
		JSONObject obj = new JSONObject();
		String json_param = "";
		try {
			// msec is sent as a long under the key "msec".
			obj.put("msec", msec);
			json_param = obj.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		InvokeMethod(MediaPlayerFunctionID.SeekTo, json_param);
	}
	public void SwitchBitStream(int bs) {
		JSONObject obj = new JSONObject();
		String json_param = "";
		try {
			obj.put("bs", bs);
			json_param = obj.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		InvokeMethod(MediaPlayerFunctionID.SwitchBitStream, json_param);
	}
	public void SwitchAudioStream(QYPlayerAudioTrackLanguage audio_track_language) {
		JSONObject obj = new JSONObject();
		String json_param = "";
		try {
			obj.put("lang", audio_track_language.lang);
			obj.put("type", audio_track_language.type);
			obj.put("channel_type", audio_track_language.channel_type);
			obj.put("extend_info", audio_track_language.extend_info);
			json_param = obj.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		InvokeMethod(MediaPlayerFunctionID.SwitchAudioStream, json_param);
	}
	public void StartAdaptiveBitStream(int lowest, int highest) {
		JSONObject obj = new JSONObject();
		String json_param = "";
		try {
			obj.put("lowest", lowest);
			// The bounds are sent as given, with no ordering check between lowest and highest.
			obj.put("highest", highest);
			json_param = obj.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		InvokeMethod(MediaPlayerFunctionID.StartAdaptiveBitStream, json_param);
	}
	public void SkipTitleAndTail(boolean skip_title, boolean skip_tail) {
		JSONObject obj = new JSONObject();
		String json_param = "";
		try {
			obj.put("title", skip_title ? 1 : 0);
			obj.put("tail", skip_tail ? 1 : 0);
			json_param = obj.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		// Sent under the function id SetSkipTitles, with the title and tail flags as 1 or 0.
		InvokeMethod(MediaPlayerFunctionID.SetSkipTitles, json_param);
	}
	public void SetMute(boolean mute) {
		JSONObject obj = new JSONObject();
		String json_param = "";
		try {
			obj.put("mute", mute ? 1 : 0);
			json_param = obj.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		InvokeMethod(MediaPlayerFunctionID.SetMute, json_param);
	}
	public void SetVolume(int leftVolume, int rightVolume) {
		JSONObject obj = new JSONObject();
		String json_param = "";
		try {
			// The left and right volumes are sent unchanged, with no range check.
			obj.put("left", leftVolume);
			obj.put("right", rightVolume);
			json_param = obj.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		InvokeMethod(MediaPlayerFunctionID.SetVolume, json_param);
	}
	public void SetVideoScale(int scale) {
		JSONObject obj = new JSONObject();
		String json_param = "";
		try {
			obj.put("value", scale);
			json_param = obj.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		InvokeMethod(MediaPlayerFunctionID.SetVideoScale, json_param);
	}
	
	public int GetVideoScale() {
		String str = InvokeMethod(MediaPlayerFunctionID.GetVideoScale, "{}");
		if (!str.isEmpty()) {
			try {
				JSONObject json = new JSONObject(str);
				int video_scale = json.getInt("value");
				return video_scale;
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	public void SetVideoRect(int top, int left, int right, int bottom) {
		JSONObject obj = new JSONObject();
		String json_param = "";
		try {
			// The four arguments are sent, in parameter order, under the keys x, y, width and
			// height.
			obj.put("x", top);
			obj.put("y", left);
			obj.put("width", right);
			obj.put("height", bottom);
			json_param = obj.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		InvokeMethod(MediaPlayerFunctionID.SetVideoRect, json_param);
	}
	public void Zoom(int value){
		JSONObject obj = new JSONObject();
		String json_param = "";
		try {
			obj.put("value", value);
			json_param = obj.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		InvokeMethod(MediaPlayerFunctionID.Zoom, json_param);
	}
	/**
	 * Accepts the value and sends nothing to the native player.
	 */
	public void SetEnhanceParam(int value){
		/*do nothing*/
	}
	public void SwitchSubtitle(int subtitle_language) {
		JSONObject obj = new JSONObject();
		String json_param = "";
		try {
			obj.put("lang", subtitle_language);
			json_param = obj.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		InvokeMethod(MediaPlayerFunctionID.SwitchSubtitle, json_param);
	}
	public int GetEndStateReason() {
		String str_info = InvokeMethod(MediaPlayerFunctionID.GetEndStateReason, "{}");
		// An empty reply returns 2, while a reply that fails to parse returns 0, so the two
		// failure paths give different values.
		if (str_info.isEmpty()){
			return 2;
		}
		else {
			try {
				JSONObject json = new JSONObject(str_info);
				int end_reseaon = json.getInt("end_state_reason");
				return end_reseaon;
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	public int GetState() {
		String str_info = InvokeMethod(MediaPlayerFunctionID.GetState, "{}");
		// An empty reply and a parse failure both return 0.
		if (str_info.isEmpty()){
			return 0;
		}
		else {
			try {
				JSONObject json = new JSONObject(str_info);
				int state = json.getInt("state");
				return state;
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	public void Release() {
		try {
			// Unregistering can throw if the receiver is already gone. The finally block still
			// clears the references and releases the native player.
			if (headsetPlugReceiver_ != null && ctx_ != null) {
				ctx_.unregisterReceiver(headsetPlugReceiver_);
				headsetPlugReceiver_ = null;
			}
		}
		catch(Throwable e){
			e.printStackTrace();
		}
		finally {
			// audio_manager_ and ctx_ are cleared even when unregistering threw. In that case
			// headsetPlugReceiver_ keeps its value, but with ctx_ null a later Initialize will not
			// try to unregister it again.
			audio_manager_ = null;
			ctx_ = null;
			// Release is sent last, after the receiver has been unregistered on the normal path.
			InvokeMethod(MediaPlayerFunctionID.Release, "{}");
		}
	}
	public void Retry() { InvokeMethod(MediaPlayerFunctionID.Retry, "{}"); }
	public QYPlayerError GetErrorCode() {
		String str_info = InvokeMethod(MediaPlayerFunctionID.GetErrorCode, "{}");
		// Unlike the other getters, a parse failure is not logged. Both empty and bad replies
		// return a default QYPlayerError.
		if (str_info.isEmpty()) {
			return new QYPlayerError();//return default error
		}
		try {
			JSONObject json = new JSONObject(str_info);
			QYPlayerError error_code = new QYPlayerError();
			error_code.code = json.getInt("code");
			error_code.response_code = json.getInt("response_code");
			error_code.server_code = json.getString("server_code");
			error_code.extend_info = json.getString("extend_info");
			return error_code;
		}catch (JSONException e) {
			//return default error
		}
		return new QYPlayerError();//return default error
	}
	
	public int GetADCountDown(){
		String str_info = InvokeMethod(MediaPlayerFunctionID.GetAdCountDown, "{}");
		// An empty or unparsable reply gives 0, with no logging.
		if (str_info.isEmpty()) {
			return 0;
		}
		try {
			JSONObject json = new JSONObject(str_info);
			int count_down = json.getInt("ad_count_down");
			return count_down;
		}catch (JSONException e) {
		//return default count down
		}
		return 0;
	}

	public void Sleep() { InvokeMethod(MediaPlayerFunctionID.SleepPlayer, "{}"); }
	public void Wakeup() { InvokeMethod(MediaPlayerFunctionID.WakeupPlayer, "{}"); }
	/**
	 * ResumeLoad sends StartLoad and PauseLoad sends StopLoad. The interface names differ from the
	 * function ids.
	 */
	public void ResumeLoad() { InvokeMethod(MediaPlayerFunctionID.StartLoad, "{}"); }
	public void PauseLoad() { InvokeMethod(MediaPlayerFunctionID.StopLoad, "{}"); }
	
	/**
	 * Neither the surface nor the window is forwarded to the native player.
	 */
	public void SetSurface(Surface surface) { /*do nothing*/ }
	public void SetWindow(SurfaceHolder view) { /*do nothing*/ }
	public void SnapShot() {InvokeMethod(MediaPlayerFunctionID.SnapShot, "{}");}
	/**
	 * Wraps an ad command number and its argument string as {command, params}. params stays a
	 * string, so JSON in args is embedded as escaped text, not as a nested object. The native
	 * reply is returned unparsed.
	 */
	public String InvokeAdCommand(int jni_ad_command, String args) {
		JSONObject obj = new JSONObject();
		String json_param = "";
		try {
			obj.put("command", jni_ad_command);
			obj.put("params", args);
			json_param = obj.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return InvokeMethod(MediaPlayerFunctionID.InvokeAdCommand, json_param);
	}
	
	/**
	 * Uses the same envelope as InvokeAdCommand but sends it under InvokePumaPlayerCommand.
	 * _SetDapOn and _SetEndPoint use it for commands 2006 and 2007.
	 */
	public String InvokeQYPlayerCommand(int jni_qyplayer_command, String args){
		JSONObject obj = new JSONObject();
		String json_param = "";
		try {
			obj.put("command", jni_qyplayer_command);
			obj.put("params", args);
			json_param = obj.toString();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return InvokeMethod(MediaPlayerFunctionID.InvokePumaPlayerCommand, json_param);
	}
	
	/**
	 * A parsed reply returns true only when waiting is 1. An empty or unparsable reply also
	 * returns true.
	 */
	public boolean GetWaiting() {
		String str_info = InvokeMethod(MediaPlayerFunctionID.GetWaiting, "{}");
		if (str_info.isEmpty()) {
			return true;
		}else {
			try {
				JSONObject json = new JSONObject(str_info);
				int waiting = json.getInt("waiting");
				if (waiting == 1) 
				    return true;
				else 
					return false;
			}catch (JSONException e) {
				//return default waiting state
			}
		}
		return true;
	}
	/**
	 * Accepts its arguments and returns 0 without contacting the native player.
	 */
	public int SetEnhance(boolean enable, int value, int type) {
		return 0;
	}
	//native method
	private native boolean native_InitMediaPlayer(long media_player, String init_info, NativeMediaPlayerCallbackBridge callback);
	/**
	 * Single native entry point. It takes the player handle, a MediaPlayerFunctionID value and a
	 * JSON argument string, and returns a reply string that callers check for emptiness before
	 * parsing.
	 */
	private native String NIM(long native_player_id, int func_id, String json_params);
	/**
	 * Every call uses the handle given to the constructor.
	 */
	private String InvokeMethod(int func_id, String json_params) {
		return NIM(native_media_player_object, func_id, json_params);
	}
	/**
	 * Set after a successful Initialize and paired with ctx_, so unregistering uses the context
	 * that registered the receiver.
	 */
	private BroadcastReceiver headsetPlugReceiver_ = null;
	/**
	 * Last known headset state, written by Initialize and the receiver and read by Start to pick
	 * the endpoint. Its initial false selects the speaker.
	 */
	private boolean headset_connected_ = false;
	private Context ctx_ = null;
	private AudioManager audio_manager_ = null;
	private long native_media_player_object;
	/**
	 * Created in Initialize from appinfo.handler and passed to native init. It is null before
	 * Initialize runs.
	 */
	private NativeMediaPlayerCallbackBridge native_player_handler_bridge;
}
