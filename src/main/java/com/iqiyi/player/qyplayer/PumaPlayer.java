/*
 * Native-backed player that sits between native events and the app's handler. Initialize puts this
 * object into QYPlayerAppInfo as the handler and keeps the caller's handler in mHd, so every
 * IQYPlayerHandler callback lands here and is passed on when mHd is set. OnPrepared starts the
 * sensor when pano_type exceeds 1, and end or completion states and Release stop it. Each sensor
 * sample is sent to the player as a JSON command. The constructor can refuse creation on some
 * platforms.
 */
package com.iqiyi.player.qyplayer;

import android.content.Context;
import android.util.Log;

import com.iqiyi.player.nativemediaplayer.MediaPlayerState;
import com.iqiyi.player.nativemediaplayer.NativeMediaPlayer;
import com.iqiyi.player.nativemediaplayer.NativeMediaPlayerBridge;
import com.iqiyi.player.nativemediaplayer.TVWhiteList;
import com.iqiyi.player.nativemediaplayer.WhiteList;
import com.iqiyi.player.nativemediaplayer.sensor.ISensorDataListener;
import com.iqiyi.player.nativemediaplayer.sensor.Sensor;
import com.iqiyi.player.nativemediaplayer.sensor.SensorData;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class PumaPlayer extends NativeMediaPlayer
	implements IQYPlayerHandler, ISensorDataListener {
		
    //播放器状态改变时的调用接口
    @Override
    public void OnSeekSuccess(final long msec) {
    	// Every forwarding callback checks mHd, so events that arrive before Initialize or after
    	// Release are dropped silently.
    	if(mHd != null) {
    		mHd.OnSeekSuccess(msec);
    	}
    }
    
    @Override
    public void OnError(final QYPlayerError errcode) {
    	if(mHd != null) {
    		mHd.OnError(errcode);
    	}
    }
	
    @Override
    public void OnWaiting(final boolean on_waiting) {
    	if(mHd != null) {
    		mHd.OnWaiting(on_waiting);
    	}
    }
	
	@Override
	public void OnPlayerStateChanged(final int to_state) {
		// Only the low 16 bits are compared with MediaPlayerState, for example to_state 0x00020003
		// gives mps 3, while the handler still receives the full value.
		final int mps = (0xFFFF & to_state);
		// stop listening to the sensor when playback ends
		if(mps == MediaPlayerState.MPS_End
				|| mps == MediaPlayerState.MPS_Completed) {
			
			// mSensor is null before Initialize, on platforms Initialize skips, and after Release.
			if(this.mSensor != null) {
				this.mSensor.stopListen(this);
        		Log.v("CLog", "Sensor: " + this.mSensor + " Stop");
			}
		}
		if(mHd != null) 
			mHd.OnPlayerStateChanged(to_state);
	}
	
	@Override
	public void OnVideoRenderAreaChanged(final int x, final int y, final int width, final int height) {
		if(mHd != null) 
			mHd.OnVideoRenderAreaChanged(x, y, width, height);
	}
	
	@Override
	public void OnBitStreamChanging(final int from_bitstream, final int to_bitstream, final int duration) {
    	if(mHd != null) 
    		mHd.OnBitStreamChanging(from_bitstream, to_bitstream, duration);
    }
	
	
	@Override
	public void OnBitStreamChanged(final int from_bitstream, final int to_bitstream) {
    	if(mHd != null) 
    		mHd.OnBitStreamChanged(from_bitstream, to_bitstream);
    }
	
	
	@Override
	public void OnTrialWatching(final int type, final long num, final long time, final String extend_info) {
    	if(mHd != null) 
    		mHd.OnTrialWatching(type, num, time, extend_info);
    }
	
	
	@Override
	public void OnShowSubtitle(final String content) {
    	if(mHd != null) 
    		mHd.OnShowSubtitle(content);
    }
	
	@Override
	public void OnStart() {
		if(mHd != null) 
			mHd.OnStart();
	}
	
	//extra
	//send pingback
	@Override
	public void OnSendPingback(final int callid, final int value) {
		if(mHd != null) 
			mHd.OnSendPingback(callid, value);
	}
	
	@Override
	public void OnAdCallback(final int cmd, final String info) {
		if(mHd != null) 
			mHd.OnAdCallback(cmd, info);
	}
	
	@Override
	public void OnLiveStreamCallback(final int cmd, final String info) {
		if(mHd != null) 
			mHd.OnLiveStreamCallback(cmd, info);
	}
	
	
	@Override
	public void OnAudioTrackChanging(final QYPlayerAudioTrackLanguage from_audiotrack, final QYPlayerAudioTrackLanguage to_audiotrack, final int duration) {
		if(mHd != null)
			mHd.OnAudioTrackChanging(from_audiotrack, to_audiotrack, duration);
	}
	
	@Override
	public void OnAudioTrackChanged(final QYPlayerAudioTrackLanguage from_audiotrack, final QYPlayerAudioTrackLanguage to_audiotrack) {
		if(mHd != null)
			mHd.OnAudioTrackChanged(from_audiotrack, to_audiotrack);
	}
	
	@Override
	public void OnAdPrepared() {
		if(mHd != null)
			mHd.OnAdPrepared();
	}
	
	@Override
	public void OnPrepared() {
		// Video info is read before forwarding, so the sensor is already listening when the app
		// sees OnPrepared; pano_type 2 starts it, while 0 or 1 does not.
		final QYPlayerVideoInfo video_info = GetVideoInfo();
		Log.v("CLog", "OnPrepared: pano_type" + video_info.pano_type + " Sensor: " + this.mSensor);
		if(video_info.pano_type > 1
				&& this.mSensor != null) {
			this.mSensor.startListen(this);
    		Log.v("CLog", "Sensor: " + this.mSensor + " Start");
		}
		
		if(mHd != null)
			mHd.OnPrepared();
	}
	
	@Override
	public void OnSubtitleLanguageChanged(final int current_subtitle_language) {
		if(mHd != null)
			mHd.OnSubtitleLanguageChanged(current_subtitle_language);
	}
	
	@Override
	public void OnQYPlayerCallback(final int cmd, final String info) {
		if(mHd != null)
			mHd.OnQYPlayerCallback(cmd, info);
	}

	/**
	 * The static methods below only delegate to NativeMediaPlayer; GetIQiyiPlayerInfo maps to
	 * GetQYPlayerInfo.
	 */
	public static void SetIQiyiPlayerState(final String info) {
		NativeMediaPlayer.SetIQiyiPlayerState(info);
	}
	
	public static int InitializeIQiyiPlayer(final QYPlayerParams init_params) {
		return NativeMediaPlayer.InitializeIQiyiPlayer(init_params);
	}
	
	public static void UnInitializeIQiyiPlayer() {
		NativeMediaPlayer.UnInitializeIQiyiPlayer();
	}

	@Override
	public void OnGotAudioData(final int type, final byte[] audio_data, final int audio_data_len, final double pts, final double video_pts) {
		if(this.mHd != null)
			mHd.OnGotAudioData(type, audio_data, audio_data_len, pts, video_pts);
	}

	
	@Override
	public void OnSnapShot(final byte[] bytedata, final int width, final int height, final int format) {
		if(this.mHd != null)
			mHd.OnSnapShot(bytedata, width, height, format);
	}

	public static boolean InitializeIQiyiP2PModule(final QYPlayerP2PParams initparam, final Context context) {
		return NativeMediaPlayer.InitializeIQiyiP2PModule(initparam, context);	
	}

	public static void UninitializeIQiyiP2PModule(final int type) {
		NativeMediaPlayer.UninitializeIQiyiP2PModule(type);
	}
	
	public static String GetIQiyiPlayerVersion() {
		return NativeMediaPlayer.GetIQiyiPlayerVersion();
	}
	
	public static String GetIQiyiPlayerLog() {
		return NativeMediaPlayer.GetIQiyiPlayerLog();
	}
	
	public static String GetIQiyiPlayerInfo(final int info_type) {
		return NativeMediaPlayer.GetQYPlayerInfo(info_type);
	}
          
    public PumaPlayer() throws CreatePumaPlayerException {
    	// On A33 and RK3288, creation needs TVWhiteList.canCreatePumaPlayer. On AML_8726M it needs
    	// it only when GetTVGType() returns 2. Otherwise CreatePumaPlayerException is thrown
    	// before any native object exists, and other platforms skip the check.
    	if ( (platform == PUMA_PLATFORM_A33) ||
    			(platform == PUMA_PLATFORM_RK3288) ) {
    		//white list			
    		if(!TVWhiteList.canCreatePumaPlayer) {
    			throw new CreatePumaPlayerException("NO WHITE LIST, NOT ALLOWED TO CREATE PumaPlayer!!");
    		}
    	} else if ((platform == PUMA_PLATFORM_AML_8726M) && (GetTVGType() == 2)) {
    		//white list			
    		if(!TVWhiteList.canCreatePumaPlayer) {
    			throw new CreatePumaPlayerException("NO WHITE LIST, NOT ALLOWED TO CREATE PumaPlayer!!");
    		}
    	}
  
        // The native handle is created once here and shared with the bridge built from it.
        this.native_media_player = this.native_CreateNativeMediaPlayer();
    	Log.v("CLog", "NativeMediaPlayer:" + this.native_media_player); 
    	this.native_media_player_bridge = new NativeMediaPlayerBridge(this.native_media_player);
    }

	@Override
	public synchronized boolean Initialize(final QYPlayerAppInfo app_info, final Context context) {
    	// The caller's handler is kept in mHd and app_info.handler is overwritten with this. The
    	// caller's object is therefore changed, and super.Initialize registers this player to
    	// receive native events.
    	this.mHd = app_info.handler;
    	app_info.handler = this;

    	// The sensor is set up on every platform except A33 and AML_8726M, so RK3288 gets one.
    	if ( (platform != PUMA_PLATFORM_A33) &&
    			(platform != PUMA_PLATFORM_AML_8726M) ) {
    		this.mSensor = Sensor.getInstance();
    		this.mSensor.initialize(context);
    	}

    	// WhiteList.hevc is concatenated unquoted as the hevc_flag value, and the state is sent
    	// before super.Initialize runs.
    	PumaPlayer.SetIQiyiPlayerState("{\"hevc_flag\":" + WhiteList.hevc + "}");
		
		return super.Initialize(app_info, context);
	}

	@Override
	public synchronized void Release() {
		if(this.mSensor != null) {
			this.mSensor.stopListen(this);
    		Log.v("CLog", "Sensor: " + this.mSensor + " Stop");
		}
		// The sensor stops before the native release, and mHd is cleared only afterwards, so
		// callbacks reaching this object until then are still forwarded.
		super.Release();
		this.mHd = null;
		this.mSensor = null;
	}
	
	@Override
	public synchronized void Sleep() {
		// The window is detached by passing null before the native sleep.
		super.SetWindow(null);
		super.Sleep();
	}
	
	@Override
	public synchronized String InvokeQYPlayerCommand(int cmd_id, String info) {
		// For command 2008, info is parsed and its integer enabled key is read. A parse failure or
		// a missing key is only printed, and the command is passed on unchanged either way.
		if(cmd_id == 2008)
		{
			try {
				JSONObject json_object = new JSONObject(info);
				json_object.getInt("enabled");
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}

		return super.InvokeQYPlayerCommand(cmd_id, info);
	}
	
    ////for Sensor
    @Override
    public void onSensorDataChanged(final SensorData data) {
    	try {
			// Builds an object holding one array of the head view values, for example headView
			// {0.5, 0.25} gives {"head_view":[0.5,0.25]}.
			final JSONStringer jstring = new JSONStringer();
			jstring.object().key("head_view").array();
			for (final float value : data.headView) {
				jstring.value(value);
			}
			jstring.endArray().endObject();

			// Calls the superclass directly, so the 2008 handling in this class's override is
			// skipped.
			super.InvokeQYPlayerCommand(2003, jstring.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	/**
	 * The app's handler that events are forwarded to; set by Initialize and cleared by Release.
	 */
	private IQYPlayerHandler mHd = null;
	private Sensor mSensor = null;
	
	/**
	 * Values compared with the inherited platform field in the constructor and Initialize.
	 */
	private static final int PUMA_PLATFORM_A33 = 3;
	private static final int PUMA_PLATFORM_RK3288 = 9;
	private static final int PUMA_PLATFORM_AML_8726M = 8;
}
