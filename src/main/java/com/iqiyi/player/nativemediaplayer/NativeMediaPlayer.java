/*
 * Java front of a native media player that implements IQiyiPlayer. Static methods run per process:
 * InitializeIQiyiPlayer loads the native libraries, by short name or from absolute paths in a JSON
 * map. It optionally hands a whitelist config to native code, then starts the native player.
 * Native methods throw UnsatisfiedLinkError until those libraries are loaded. Instance methods
 * lock the object and nearly all forward to native_media_player_bridge; only the context, surface
 * and release calls pass the native_media_player handle straight to native code. The callback
 * handler has its own lock, so RecreateSurfaceView never takes the object's monitor.
 */
package com.iqiyi.player.nativemediaplayer;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.iqiyi.player.qyplayer.IQYPlayerHandler;
import com.iqiyi.player.qyplayer.IQiyiPlayer;
import com.iqiyi.player.qyplayer.QYPlayerAppInfo;
import com.iqiyi.player.qyplayer.QYPlayerAudioTrackLanguage;
import com.iqiyi.player.qyplayer.QYPlayerError;
import com.iqiyi.player.qyplayer.QYPlayerMovieParams;
import com.iqiyi.player.qyplayer.QYPlayerP2PParams;
import com.iqiyi.player.qyplayer.QYPlayerParams;
import com.iqiyi.player.qyplayer.QYPlayerUserInfo;
import com.iqiyi.player.qyplayer.QYPlayerVideoInfo;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class NativeMediaPlayer implements IQiyiPlayer {
	
	private int codec_type;
	/**
	 * Opaque native handle, passed to native_SetContext, native_SetSurface and native_Release and
	 * returned by GetNativePlayerID. It stays 0 until something assigns it.
	 */
	protected long native_media_player;
	/**
	 * Static, so it is shared by every instance. Each InitializeIQiyiPlayer call overwrites it,
	 * and Initialize reads it.
	 */
	protected static int platform=0;
	protected NativeMediaPlayerBridge native_media_player_bridge;
	private IQYPlayerHandler mHd;
	/**
	 * Guards only mHd. It is kept apart from the instance monitor, so a handler callback can run
	 * while a synchronized player call is in progress.
	 */
	private Object handler_lock = new Object();
	private SurfaceHolder surfaceHolder;
	private Surface surface;
	/**
	 * Static flag, set true only once native_InitializeConfigInfo accepts the whitelist. A false
	 * result leaves it clear, so the next InitializeIQiyiPlayer or Initialize on a matching
	 * platform sends the whitelist again.
	 */
	private static boolean parsed = false;
	
/**< static methods	*/
	
	public static void SetIQiyiPlayerState(final String strJson){
		native_SetIQiyiPlayerState(strJson);
	};	
	private static native  void native_SetIQiyiPlayerState(final String strJson);
	
	/**
	 * Returns -1 when anything thrown while loading libraries (for example UnsatisfiedLinkError)
	 * is caught; otherwise returns the native initializer's result.
	 */
	public static int InitializeIQiyiPlayer(QYPlayerParams InitParams){
	try{
		// Stored before any loading, so the static platform changes even when this call returns
		// -1.
		platform=InitParams.platform;
		// a marker file in /data/puma, which only the system can write, forces loading the
		// libraries from there
		File forceload = new File(Environment.getDataDirectory()+"/puma/force_load");
		if(forceload.exists()){
			Log.v("CLog","forceload from /data/puma detected");
			// The trailing slash lets plain concatenation build full paths such as data dir +
			// "/puma/libvodnet.so".
			String strJsonPath=Environment.getDataDirectory()+"/puma/";
		
		    JSONStringer js = new JSONStringer();
		    try
		    {
		    	// Maps each library file name to an absolute path. The libcurl.so key points at
		    	// libqycurl.so, matching the qycurl name loaded in the default branch.
		    	String strJson = js.object()
		    		.key("libffmpeg-armv6-vfp.so").value(strJsonPath+"libffmpeg-armv6-vfp.so")
		    		.key("libffmpeg-armv7-neon.so").value(strJsonPath+"libffmpeg-armv7-neon.so")
		    		.key("libWasabiJni.so").value(strJsonPath+"libWasabiJni.so")
		    		.key("libiqiyi_media_player.so").value(strJsonPath+"libiqiyi_media_player.so")
		    		.key("libcurl.so").value(strJsonPath+"libqycurl.so")
		    		.key("libmbedtls.so").value(strJsonPath+"libmbedtls.so")
		    		.key("libmediacodec.so").value(strJsonPath+"libmediacodec.so")
		    		.key("libsf_23.so").value(strJsonPath+"libsf_23.so")
		    		.key("libsf_40.so").value(strJsonPath+"libsf_40.so")
		    		.key("libsf_43.so").value(strJsonPath+"libsf_43.so")
		    		.key("libdolby_n.so").value(strJsonPath+"libdolby_n.so")
		    		.key("libHCDNClientNet.so").value(strJsonPath+"libHCDNClientNet.so")
		    		.key("liblivenet5.so").value(strJsonPath+"liblivenet5.so")
		    		.key("libvodnet.so").value(strJsonPath+"libvodnet.so")
		    		.key("libaudio3d_jni.so").value(strJsonPath+"libaudio3d_jni.so")
		    		.endObject()
		    		.toString();
		    	// Overwrites any module_path_json the caller supplied. If building the string
		    	// throws, the caller's value stays.
		    	InitParams.module_path_json=strJson;
	        } catch (JSONException e)
	        {
	            e.printStackTrace();
	        }
		}
		Log.v("CLog", "loading puma list: " + InitParams.module_path_json);
		// Both branches load the same four libraries in the same order. Only those four are loaded
		// here, even though the forced map lists more.
		if(InitParams.module_path_json==null || InitParams.module_path_json.isEmpty()){
			System.loadLibrary("mbedtls");
			System.loadLibrary("qycurl");
			System.loadLibrary("mediacodec");
			System.loadLibrary("iqiyi_media_player");
		}else{
		try {
            JSONObject Jsons = new JSONObject(InitParams.module_path_json);
    		// Each library is looked up on its own. A present key loads by absolute path and a
    		// missing key falls back to the short name. A map holding only libcurl.so therefore
    		// loads that file by path and the other three by name.
    		if(Jsons.has("libmbedtls.so")){
    			String so_mbedtls=Jsons.getString("libmbedtls.so");
    			System.load(so_mbedtls);
    		}else{
    			System.loadLibrary("mbedtls");
    		}
    		if(Jsons.has("libcurl.so")){
    			String so_libcurl=Jsons.getString("libcurl.so");
    			System.load(so_libcurl);
    		}else{
    			System.loadLibrary("qycurl");
    		}
    		if(Jsons.has("libmediacodec.so")){
    			String so_libmediacodec=Jsons.getString("libmediacodec.so");
    			System.load(so_libmediacodec);
    		}else{ 
    			System.loadLibrary("mediacodec");
    		}   		
    		if(Jsons.has("libiqiyi_media_player.so")){
    			String so_libmediaplayer=Jsons.getString("libiqiyi_media_player.so");
    			System.load(so_libmediaplayer);
    		}else{
    			System.loadLibrary("iqiyi_media_player");
    		}
        } catch (JSONException e)
        {
            // A parse error is only printed. Control then continues past the outer catch to native
            // initialization, so this case does not return -1.
            System.out.println("Jsons parse error !");
            e.printStackTrace();
        }
		}
	} catch (Throwable e) {
			e.printStackTrace();
			return -1;
	}
	
	// Sends the whitelist only on the VR, TV and stick platforms, only when it is non-empty, and
	// only if no earlier send succeeded.
	if((InitParams.platform == QYPlayerPlatform.P_GPhone_VR || InitParams.platform == QYPlayerPlatform.P_TV || InitParams.platform == QYPlayerPlatform.P_GStick)&& !TVWhiteList.GetResult().isEmpty()&& !parsed){
		parsed =NativeMediaPlayer.native_InitializeConfigInfo(TVWhiteList.GetResult());
	}
	return native_InitializeIQiyiPlayer(InitParams);
	};
	private static native  int native_InitializeIQiyiPlayer(QYPlayerParams InitParams);
	
	public static void UnInitializeIQiyiPlayer(){
		// Cleared first, so the whitelist is sent again after a later InitializeIQiyiPlayer.
		parsed = false;
		native_UnInitializeIQiyiPlayer();
	};
	private static native  void native_UnInitializeIQiyiPlayer();
	
	public static boolean InitializeIQiyiP2PModule(
			QYPlayerP2PParams initparam, Context context){
		return native_InitializeIQiyiP2PModule(initparam);
	};
	
	private static native  boolean native_InitializeIQiyiP2PModule(QYPlayerP2PParams initparam);
	
	public static void  UninitializeIQiyiP2PModule(int p2pModuleType){
		native_UninitializeIQiyiP2PModule(p2pModuleType);
	};
	private static native  void native_UninitializeIQiyiP2PModule(int p2pModuleType);
	
	public static String GetIQiyiPlayerVersion(){
		return native_GetIQiyiPlayerVersion();
	};
	private static native  String  native_GetIQiyiPlayerVersion();
	
	public static String GetIQiyiPlayerLog(){
		return native_GetIQiyiPlayerLog();
	};
	private static native  String  native_GetIQiyiPlayerLog();
	
	public static String GetQYPlayerInfo(int info_id){
		return native_GetQYPlayerInfo(info_id);
	};
	private static native  String native_GetQYPlayerInfo(final int info_id);

/**< native functions */
	
	protected native long native_CreateNativeMediaPlayer();
	
	/**
	 * Does nothing, so native_media_player stays 0 and native_media_player_bridge stays null until
	 * assigned elsewhere. Initialize, and every call that forwards to the bridge, need the bridge
	 * non-null.
	 */
	public NativeMediaPlayer(){

	};	
	
/** <public methods	 */
	public synchronized boolean Initialize( QYPlayerAppInfo AppInfo, Context context){
		// AppInfo and AppInfo.settings must be non-null, or this throws before anything else is
		// set.
		codec_type=AppInfo.settings.codec_type;
		synchronized (handler_lock) {
			// Written under handler_lock, so RecreateSurfaceView reads either the old or the new
			// handler, never a torn update.
			mHd = AppInfo.handler;
		}
		// Same whitelist check as the static initializer, using the stored static platform. It
		// covers a first send that failed, or a send cleared by UnInitializeIQiyiPlayer.
		if((platform == QYPlayerPlatform.P_TV || platform == QYPlayerPlatform.P_GPhone_VR || platform == QYPlayerPlatform.P_GStick)  && !TVWhiteList.GetResult().isEmpty()&& !parsed){
			parsed =NativeMediaPlayer.native_InitializeConfigInfo(TVWhiteList.GetResult());
		}
		// Both steps always run, bridge first and then the native context. A bridge failure does
		// not skip the context call.
		boolean initBridge=native_media_player_bridge.Initialize(AppInfo, context);
		boolean initContext = this.native_SetContext(native_media_player,context);
		
		// True only when both steps succeeded.
		if(initBridge && initContext) return true;
		else return false;
	};
	private native  boolean native_SetContext(long player, Context context);
	/**
	 * Static native call whose result drives the shared parsed flag.
	 */
	private static native  boolean native_InitializeConfigInfo(final String strJson);


	public synchronized void Sleep(){
	// MediaCodecPlayer's surface is cleared before the bridge is put to sleep.
	MediaCodecPlayer.setSurface(null);
	native_media_player_bridge.Sleep();
	};
	public synchronized void Wakeup(){	
		native_media_player_bridge.Wakeup();
	};
	
	public synchronized void ResumeLoad(){
		native_media_player_bridge.ResumeLoad();
	};
	public synchronized void PauseLoad(){
		native_media_player_bridge.PauseLoad();
	};
	public synchronized void SetSurface(Surface surface){
		// Dropping the holder makes GetWindow return null after a bare surface is set.
		surfaceHolder = null;
		this.surface = surface;
		// Only a null surface is pushed to MediaCodecPlayer. A non-null surface reaches native
		// code alone.
		if(this.surface==null)
		{
			MediaCodecPlayer.setSurface(this.surface);
		}
		// The holder is always null on this path; native code receives this instance along with
		// the handle.
		native_SetSurface(native_media_player,surfaceHolder,this.surface,this);
	};
	
	public synchronized void SetWindow(SurfaceHolder surfaceHolder){
		this.surfaceHolder = surfaceHolder;
		// A null holder yields a null surface, which then clears MediaCodecPlayer's surface just
		// as SetSurface(null) does.
		this.surface=(this.surfaceHolder==null) ? null : this.surfaceHolder.getSurface();
		if(this.surface==null)
		{
			MediaCodecPlayer.setSurface(this.surface);
		}
		native_SetSurface(native_media_player,this.surfaceHolder,this.surface,this);
	};
	
	private native void native_SetSurface(long player,SurfaceHolder surfaceHolder,Surface surface,NativeMediaPlayer nmp);

	/**
	 * Locks only handler_lock, not this object. It does nothing until Initialize has set a
	 * handler, and it sends an empty string as the argument.
	 */
	public void RecreateSurfaceView(){
		synchronized (handler_lock) {
			if(mHd!=null)
				mHd.OnQYPlayerCallback(PumaPlayerCallback.PumaPlayerCallbackRecreateSurface, "");
		}
	};
	
	
    public synchronized SurfaceHolder GetWindow(){
    	return surfaceHolder;
    };
    

	///// movie API

	public synchronized void Login(QYPlayerUserInfo UserInfo){ 
		// A null user is ignored without error, so nothing reaches the bridge.
		if(UserInfo==null){return;}
		native_media_player_bridge.Login(UserInfo);
	};
	
	public synchronized void Logout(){		
		native_media_player_bridge.Logout();
	};

	public synchronized void PrepareMovie(QYPlayerMovieParams MovieParams){
		// A null movie is ignored without error.
		if(MovieParams==null){return;}
		native_media_player_bridge.PrepareMovie(MovieParams);
	};
    
	public synchronized void SetNextMovie(QYPlayerMovieParams MovieParams){
		if(MovieParams==null){return;}
		native_media_player_bridge.SetNextMovie(MovieParams);
	};
    
	public synchronized int[] GetBitStreams(QYPlayerAudioTrackLanguage AudioStream){
		
		// Returns null for a null track, so callers must handle null as well as whatever the
		// bridge returns.
		if(AudioStream==null){return null;}
		return native_media_player_bridge.GetBitStreams(AudioStream);
	};

	public synchronized QYPlayerAudioTrackLanguage[] GetAudioTracks(){		
		return native_media_player_bridge.GetAudioTracks();
	};
    
	public synchronized int[] GetSubtitleLanguages(){		
		return native_media_player_bridge.GetSubtitleLanguages();
	};
    
	public synchronized int GetCurrentSubtitleLanguage(){		
		return native_media_player_bridge.GetCurrentSubtitleLanguage();
	};
    
	public synchronized QYPlayerAudioTrackLanguage GetCurrentAudioTrack(){		
		return native_media_player_bridge.GetCurrentAudioTrack();
	};
    
	public synchronized int GetCurrentBitStream(){		
		return native_media_player_bridge.GetCurrentBitStream();
	};
    
	public synchronized long GetDuration(){		
		return native_media_player_bridge.GetDuration();
	};
    
	public synchronized long GetTime(){		
		return native_media_player_bridge.GetTime();
	};
    
	public synchronized int GetBufferLength(){		
		return native_media_player_bridge.GetBufferLength();
	};
    
	public synchronized String GetMovieJSON(){		
		return native_media_player_bridge.GetMovieJSON();
	};
    
	public synchronized QYPlayerVideoInfo GetVideoInfo(){		
		return native_media_player_bridge.GetVideoInfo();
	};
    
	public synchronized void Start(){		
		native_media_player_bridge.Start();
	};
    
	public synchronized void Pause(){
		native_media_player_bridge.Pause();
	};
    
	public synchronized void Resume(){
		native_media_player_bridge.Resume();
	};
    
	public synchronized void Stop(){
		native_media_player_bridge.Stop();
	};
    
	/**
	 * The argument is handed to the bridge unchanged; no range check is made here.
	 */
	public synchronized void SeekTo(long msec){
		native_media_player_bridge.SeekTo(msec);
	};
    
	public synchronized void SwitchBitStream(int nStreamType){
		native_media_player_bridge.SwitchBitStream(nStreamType);
	};
    
	public synchronized void SwitchAudioStream(QYPlayerAudioTrackLanguage al){
		native_media_player_bridge.SwitchAudioStream(al);
	};
    
	public synchronized void StartAdaptiveBitStream(int lowest, int highest){
		native_media_player_bridge.StartAdaptiveBitStream(lowest,highest);
	};
    
	public synchronized void SkipTitleAndTail(boolean skipTitle, boolean skipTail){
		native_media_player_bridge.SkipTitleAndTail(skipTitle,skipTail);
	};
    
	public synchronized void SetMute(boolean bMute){
		native_media_player_bridge.SetMute(bMute);
	};
	
	public synchronized void SetVolume(int leftVolume, int rightVolume){
		native_media_player_bridge.SetVolume(leftVolume,rightVolume);
	};
    
	public synchronized void SetVideoScale(int scale){
		native_media_player_bridge.SetVideoScale(scale);
	};
    
	public synchronized int GetVideoScale(){
		return native_media_player_bridge.GetVideoScale();
	};
    
	public synchronized void SetVideoRect(int x,int y,int w,int h){
		native_media_player_bridge.SetVideoRect(x, y, w,h);
	};
    
	public synchronized void Zoom(int zoomType){
		native_media_player_bridge.Zoom(zoomType);
	};
    
	public synchronized void SwitchSubtitle(int nSubIndex){
		native_media_player_bridge.SwitchSubtitle(nSubIndex);
	};
    
	public synchronized int GetEndStateReason(){
		return native_media_player_bridge.GetEndStateReason();
	};
    
	public synchronized void Release()
    {
		// The native player is released by handle first, then the bridge. The handle field is not
		// cleared, so GetNativePlayerID still returns the old value afterwards.
		this.native_Release(native_media_player);
		native_media_player_bridge.Release();
    };
	private native int native_Release(long player);
	
	public synchronized void Retry()
	{
		native_media_player_bridge.Retry();
	};
    
	public synchronized QYPlayerError GetErrorCode(){
		return native_media_player_bridge.GetErrorCode();
	};
    
	public synchronized int GetADCountDown(){
		return native_media_player_bridge.GetADCountDown();
	};
    
	public synchronized String InvokeAdCommand(int commandID,String arg){
		return native_media_player_bridge.InvokeAdCommand(commandID,arg);
	};
    
	public synchronized String InvokeQYPlayerCommand(int commandID, String arg){
		return native_media_player_bridge.InvokeQYPlayerCommand(commandID,arg);
	};
    
	public synchronized int SetEnhance(boolean bEnabled,int videoDisplayEffectType,int videoEnhanceEffectMainVup){
		return native_media_player_bridge.SetEnhance(bEnabled,videoDisplayEffectType,videoEnhanceEffectMainVup);
	};
    
	public synchronized void SetEnhanceParam(int  EnhanceTypeVersion){
		native_media_player_bridge.SetEnhanceParam(EnhanceTypeVersion);
	};
    
	public synchronized boolean GetWaiting(){
		return native_media_player_bridge.GetWaiting();
	};
    
	public synchronized int GetState(){
		return native_media_player_bridge.GetState();
	};
    
	public synchronized long GetNativePlayerID(){
		// Returns the raw handle, which is 0 if never assigned.
		return native_media_player;
	};	
	
	public synchronized void SnapShot(){
		native_media_player_bridge.SnapShot();
	};	
	
    private native static int native_GetTVGType();

    /**
     * Static, so it can be called without a player instance. The libraries must already be loaded.
     */
    public static int GetTVGType() {
        return native_GetTVGType();
    }
};
