/*
 * Turns numbered events, each carrying a JSON text payload, into typed calls on an
 * IQYPlayerHandler. OnNC switches on the event ID, parses the payload into the arguments that
 * handler method expects and calls it. OnGotAudioData and OnSnapShot skip parsing and hand their
 * raw buffers straight through. The only state is the handler given to the constructor, which
 * every method dereferences, so it must be non-null before any callback arrives. Each OnNC call is
 * bracketed by verbose log lines under the tag CLog.
 */
package com.iqiyi.player.nativemediaplayer;

import android.util.Log;

import com.iqiyi.player.qyplayer.IQYPlayerHandler;
import com.iqiyi.player.qyplayer.QYPlayerAudioTrackLanguage;
import com.iqiyi.player.qyplayer.QYPlayerError;

import org.json.JSONException;
import org.json.JSONObject;

//do callback to java from c

class NativeMediaPlayerCallbackBridge {
	
	/**
	 * Stores the handler that all later callbacks go to; the log line records which handler
	 * instance this bridge is bound to.
	 */
	public NativeMediaPlayerCallbackBridge(IQYPlayerHandler handler) {
		player_handler = handler;

		Log.v("CLog", "NativeMediaPlayerCallbackBridge: " + player_handler);
	}
	
	/**
	 * Dispatches one event: cmd selects a MediaPlayerHandlerFunctionID case and cmd_params holds
	 * its JSON fields. In each parsing case, a missing key or a value of the wrong type throws
	 * JSONException, which is logged with the raw payload and then swallowed, so the handler is
	 * not called for that event and the caller sees no error. IDs that match no case reach default
	 * and are dropped without a log line beyond the start and end markers.
	 */
	public void OnNC(int cmd, String cmd_params) {
		Log.v("CLog", "OnNativeCallback: " + cmd);

		switch (cmd) {
		case MediaPlayerHandlerFunctionID.OnSeekSuccess: {
			JSONObject json;
			try {
				json = new JSONObject(cmd_params);
				
				long msec;
				// Read as a long rather than an int, so positions past Integer.MAX_VALUE
				// milliseconds (about 24.8 days) still fit.
				msec = json.getLong("msec");
				
				player_handler.OnSeekSuccess(msec);
			} catch (JSONException e) {
				Log.v("CLog", "Error:OnSeekSuccess," + cmd_params);
				e.printStackTrace();
			}
		}
			break;
		case MediaPlayerHandlerFunctionID.OnError: {
			// Built before parsing so its fields can be filled one by one; if a later key is
			// missing, the partly filled object is discarded and never reaches OnError.
			QYPlayerError errno=new QYPlayerError();
			JSONObject json;
			try {
				
				json = new JSONObject(cmd_params);
				
		        // Keys such as error_no.code are single flat names with the dot inside them,
		        // because JSONObject does no path lookup; the payload must carry them at top
		        // level, as in {"error_no.code":1, ...}, not as a nested error_no object.
		        errno.code=json.getInt("error_no.code");
				errno.server_code= json.getString("error_no.server_code");
				errno.response_code=json.getInt("error_no.response_code");
				errno.extend_info=json.getString("error_no.extend_info");
				
				player_handler.OnError(errno);
			} catch (JSONException e) {
				Log.v("CLog", "Error:OnError," + cmd_params);
				e.printStackTrace();
			}
		}
			break;
		case MediaPlayerHandlerFunctionID.OnWaiting: {
			JSONObject json;
			try {
				json = new JSONObject(cmd_params);
				
				boolean value;
				value = json.getBoolean("value");
				
				player_handler.OnWaiting(value);
			} catch (JSONException e) {
				Log.v("CLog", "Error:OnWaiting," + cmd_params);
				e.printStackTrace();
			}
		}
			break;
		case MediaPlayerHandlerFunctionID.OnPlayerStateChanged: {
			JSONObject json;
			try {
				json = new JSONObject(cmd_params);
				
				int to_state;
				to_state = json.getInt("to_state");
				
				player_handler.OnPlayerStateChanged(to_state);
			} catch (JSONException e) {
				Log.v("CLog", "Error:OnPlayerStateChanged," + cmd_params);
				e.printStackTrace();
			}
		}
			break;
		case MediaPlayerHandlerFunctionID.OnVideoRenderAreaChanged: {
			JSONObject json;
			try {
				json = new JSONObject(cmd_params);
				
				int x, y, width, height;
				x = json.getInt("x");
				y = json.getInt("y");
				width = json.getInt("width");
				height = json.getInt("height");
				
				player_handler.OnVideoRenderAreaChanged(x, y, width, height);
			} catch (JSONException e) {
				Log.v("CLog", "Error:OnVideoRenderAreaChanged," + cmd_params);
				e.printStackTrace();
			}
		}
			break;
		case MediaPlayerHandlerFunctionID.OnBitStreamChanging: {
			JSONObject json;
			try {
				json = new JSONObject(cmd_params);
				
				int from_bitstream, to_bitstream, duration;
				from_bitstream = json.getInt("from_bitstream");
				to_bitstream = json.getInt("to_bitstream");
				duration = json.getInt("duration");
				
				player_handler.OnBitStreamChanging(from_bitstream, to_bitstream, duration);
			} catch (JSONException e) {
				Log.v("CLog", "Error:OnBitStreamChanging," + cmd_params);
				e.printStackTrace();
			}
		}
			break;
		case MediaPlayerHandlerFunctionID.OnBitStreamChanged: {
			JSONObject json;
			try {
				json = new JSONObject(cmd_params);
				
				int from_bitstream, to_bitstream;
				from_bitstream = json.getInt("from_bitstream");
				to_bitstream = json.getInt("to_bitstream");
				
				player_handler.OnBitStreamChanged(from_bitstream, to_bitstream);
			} catch (JSONException e) {
				Log.v("CLog", "Error:OnBitStreamChanged," + cmd_params);
				e.printStackTrace();
			}
		}
			break;
		// The OnTryAndSee event is delivered to the handler as OnTrialWatching, while the payload
		// keys keep the event's own naming.
		case MediaPlayerHandlerFunctionID.OnTryAndSee: {
			JSONObject json;
			try {
				json = new JSONObject(cmd_params);
				
				int try_and_see_type;
				long start_time, end_time;
				String auth_result;
				try_and_see_type = json.getInt("try_and_see_type");
				// Start and end times are read as longs, like the seek position, while the type
				// stays an int.
				start_time = json.getLong("start_time");
				end_time = json.getLong("end_time");
				auth_result = json.getString("auth_result");
				
				player_handler.OnTrialWatching(try_and_see_type, start_time, end_time, auth_result);
			} catch (JSONException e) {
				Log.v("CLog", "Error:OnTryAndSee," + cmd_params);
				e.printStackTrace();
			}
		}
			break;
		case MediaPlayerHandlerFunctionID.OnSubtitle: {
			JSONObject json;
			try {
				json = new JSONObject(cmd_params);
				
				String subtitle;
				subtitle = json.getString("subtitle");
				
				player_handler.OnShowSubtitle(subtitle);
			} catch (JSONException e) {
				Log.v("CLog", "Error:OnSubtitle," + cmd_params);
				e.printStackTrace();
			}
		}
			break;
		// OnStart, OnPrepared and OnAdPrepared carry no fields, so cmd_params is ignored and these
		// cases cannot fail to parse.
		case MediaPlayerHandlerFunctionID.OnStart: {
			player_handler.OnStart();
		}
			break;
		case MediaPlayerHandlerFunctionID.OnSendPingback: {
			JSONObject json;
			try {
				json = new JSONObject(cmd_params);
				
				int type, param;
				type = json.getInt("type");
				param = json.getInt("param");
				
				player_handler.OnSendPingback(type, param);
			} catch (JSONException e) {
				Log.v("CLog", "Error:OnSendPingback," + cmd_params);
				e.printStackTrace();
			}
		}
			break;
		// The ad, live-stream and generic player callbacks share one shape: an int command plus a
		// params string that is forwarded without further parsing, leaving its format to the
		// handler.
		case MediaPlayerHandlerFunctionID.OnAdCallback: {
			JSONObject json;
			try {
				json = new JSONObject(cmd_params);
				
				int command;
				String params;
				command = json.getInt("command");
				params = json.getString("params");
				
				player_handler.OnAdCallback(command, params);
			} catch (JSONException e) {
				Log.v("CLog", "Error:OnAdCallback," + cmd_params);
				e.printStackTrace();
			}
		}
			break;
		case MediaPlayerHandlerFunctionID.OnLiveStreamCallback: {
			JSONObject json;
			try {
				json = new JSONObject(cmd_params);
				
				int command;
				String params;
				command = json.getInt("command");
				params = json.getString("params");
				
				player_handler.OnLiveStreamCallback(command, params);
			} catch (JSONException e) {
				Log.v("CLog", "Error:OnLiveStreamCallback," + cmd_params);
				e.printStackTrace();
			}
		}
			break;
		case MediaPlayerHandlerFunctionID.OnAudioTrackChanging: {
			// Two fresh track objects are filled from prefixed flat keys, from_audiotrack.* and
			// to_audiotrack.*, four fields each, plus a duration; all nine keys must be present.
			QYPlayerAudioTrackLanguage from_audiotrack=new QYPlayerAudioTrackLanguage();
			QYPlayerAudioTrackLanguage to_audiotrack=new QYPlayerAudioTrackLanguage();
			JSONObject json;
			try {
				json = new JSONObject(cmd_params);

				
				int duration;
				from_audiotrack.lang=json.getInt("from_audiotrack.lang");
				from_audiotrack.type=json.getInt("from_audiotrack.type");
				from_audiotrack.channel_type=json.getInt("from_audiotrack.channel_type");
				from_audiotrack.extend_info=json.getString("from_audiotrack.extend_info");
				
				to_audiotrack.lang=json.getInt("to_audiotrack.lang");
				to_audiotrack.type=json.getInt("to_audiotrack.type");
				to_audiotrack.channel_type=json.getInt("to_audiotrack.channel_type");
				to_audiotrack.extend_info=json.getString("to_audiotrack.extend_info");
				duration=json.getInt("duration");
				
				player_handler.OnAudioTrackChanging(from_audiotrack,to_audiotrack,duration);
			} catch (JSONException e) {
				Log.v("CLog", "Error:OnAudioTrackChanging," + cmd_params);
				e.printStackTrace();
			}
		}
			break;	
		// Same key layout as the changing event, but no duration is read, so the payload needs
		// only the eight track keys.
		case MediaPlayerHandlerFunctionID.OnAudioTrackChanged: {
			QYPlayerAudioTrackLanguage from_audiotrack=new QYPlayerAudioTrackLanguage();
			QYPlayerAudioTrackLanguage to_audiotrack=new QYPlayerAudioTrackLanguage();
			JSONObject json;
			try {
				json = new JSONObject(cmd_params);

				from_audiotrack.lang=json.getInt("from_audiotrack.lang");
				from_audiotrack.type=json.getInt("from_audiotrack.type");
				from_audiotrack.channel_type=json.getInt("from_audiotrack.channel_type");
				from_audiotrack.extend_info=json.getString("from_audiotrack.extend_info");
				
				to_audiotrack.lang=json.getInt("to_audiotrack.lang");
				to_audiotrack.type=json.getInt("to_audiotrack.type");
				to_audiotrack.channel_type=json.getInt("to_audiotrack.channel_type");
				to_audiotrack.extend_info=json.getString("to_audiotrack.extend_info");
				
				player_handler.OnAudioTrackChanged(from_audiotrack,to_audiotrack);
			} catch (JSONException e) {
				Log.v("CLog", "Error:OnAudioTrackChanged," + cmd_params);
				e.printStackTrace();
			}
		}
			break;	
		case MediaPlayerHandlerFunctionID.OnPrepared: {
		    player_handler.OnPrepared();
		}
			break;	
		case MediaPlayerHandlerFunctionID.OnAdPrepared: {
		    player_handler.OnAdPrepared();
		}
			break;
		case MediaPlayerHandlerFunctionID.OnQYPlayerCallback: {
			JSONObject json;
			try {
				json = new JSONObject(cmd_params);
				
				int command;
				String params;
				command = json.getInt("command");
				params = json.getString("params");
				
				player_handler.OnQYPlayerCallback(command, params);
			} catch (JSONException e) {
				Log.v("CLog", "Error:OnQYPlayerCallback," + cmd_params);
				e.printStackTrace();
			}
		}
			break;
		case MediaPlayerHandlerFunctionID.OnSubtitleChanged: { // subtitle language changed
			JSONObject json;
			try {
				json = new JSONObject(cmd_params);
				
				int current_subtitle_language;
				// The int is passed on as is; SubtitleLanguage.getObjectByValue can map it to a
				// constant, where unknown codes become SL_Null.
				current_subtitle_language = json.getInt("current_subtitle_language");
				
				player_handler.OnSubtitleLanguageChanged(current_subtitle_language);
			} catch (JSONException e) {
				// Logged under the handler method's name rather than the OnSubtitleChanged ID
				// name, so search logs for this label.
				Log.v("CLog", "Error:OnSubtitleLanguageChanged," + cmd_params);
				e.printStackTrace();
			}
		}
			break;
		default:
			break;
		}

		Log.v("CLog", "OnNativeCallback: end");
	}

	/**
	 * Forwards decoded audio as received: the array, its separate length and both timestamps go to
	 * the handler unchanged, with no JSON step and no logging.
	 */
	public void OnGotAudioData(int type, byte[] data, int length, double pts, double video_pts) {
		player_handler.OnGotAudioData(type, data, length, pts, video_pts);
	}
	
	/**
	 * Forwards a captured frame unchanged; format_fourcc gives the pixel layout of buffer as a
	 * four-character code packed into an int.
	 */
	public void OnSnapShot(byte[] buffer, int width, int height, int format_fourcc) {
		player_handler.OnSnapShot(buffer, width, height, format_fourcc);
	}

	/**
	 * Assigned only in the constructor; every callback path dereferences it.
	 */
	private IQYPlayerHandler player_handler;
}
