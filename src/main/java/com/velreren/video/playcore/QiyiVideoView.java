/*
 * Shows a PumaPlayer video on a SurfaceView and exposes it through
 * MediaController.MediaPlayerControl. Playback opens only once both a video id from setPlayData
 * and a surface from surfaceCreated exist, and whichever arrives last triggers openVideo.
 * openVideo replaces any previous player, configures it and starts it, while surface destruction
 * or release() frees it. Player events reach the IQYPlayerHandler methods, and seek, waiting,
 * state and error events are passed on to the IQYPlayerHandlerCallBack, with errors mapped to
 * ErrorCode. setVideoViewSize resizes the layout to a 16:9 box and sends the player a new
 * on-screen rectangle.
 */
package com.velreren.video.playcore;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.iqiyi.player.nativemediaplayer.QYPlayerCodecType;
import com.iqiyi.player.nativemediaplayer.VideoScale;
import com.iqiyi.player.qyplayer.CreatePumaPlayerException;
import com.iqiyi.player.qyplayer.IQYPlayerHandler;
import com.iqiyi.player.qyplayer.PumaPlayer;
import com.iqiyi.player.qyplayer.QYPlayerAppInfo;
import com.iqiyi.player.qyplayer.QYPlayerAudioTrackLanguage;
import com.iqiyi.player.qyplayer.QYPlayerError;
import com.iqiyi.player.qyplayer.QYPlayerMovieParams;
import com.iqiyi.player.qyplayer.QYPlayerSettings;
import com.iqiyi.player.qyplayer.QYPlayerVideoInfo;

/**
 * QiyiVideoView: QiyiVideoView为展示爱奇艺视频的View
 * 1.播放器的事件以IQYPlayerHandlerCallBack回调函数的形式通知调用者
 * 2.视频播放状态机 ：PAUSE<-->PLAY
 */
public class QiyiVideoView extends SurfaceView 
implements MediaController.MediaPlayerControl,IQYPlayerHandler{
	/**
	 * 初始化函数
	 * 
	 * @param context    初始化需要的上下文
	 */
   public static void init(Context context){
	   InitTool.init(context);
   }
   /**
    * Each constructor runs initVideoView, so the surface callback is registered however the view
    * is created.
    */
   public QiyiVideoView(Context context){
	   super(context);
	   initVideoView();
   }
   public QiyiVideoView(Context context, AttributeSet attrs) {
	   super(context, attrs);
	   initVideoView();
   }
   public QiyiVideoView(Context context, AttributeSet attrs, int defStyle) {
       super(context, attrs, defStyle);
       initVideoView();
   }
	// views size
	private int mVideoWidth;
	/**
	 * Width and height last passed to setVideoViewSize, zero until then; surfaceChanged compares
	 * them with the surface size.
	 */
	private int mVideoHeight;
		
	// callback to notify the user cases
	private IQYPlayerHandlerCallBack mCallBack;
	
	// all possible internal states
    private static final int STATE_ERROR              = -1;
    private static final int STATE_IDLE               = 0;
    private static final int STATE_PREPARING          = 1;
    private static final int STATE_PREPARED           = 2;
    private static final int STATE_PLAYING            = 3;
    private static final int STATE_PAUSED             = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    
    // current state
    private int mCurrentState  = STATE_IDLE;
    
    // target state for play the video
    private int mTargetState   = STATE_IDLE;
    
    // used to init
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Null whenever no player is open; the control methods that use it check for null and then do
     * nothing or return zero.
     */
    private PumaPlayer    mMediaPlayer 	 = null;

    private int mAudioSession;
    private int mVideoScale = VideoScale.VS_Original;
    /**
     * Width-to-height ratio of about 1.778, used by setVideoViewScale in both fit modes.
     */
    private double widthHeightRatio = 16.0/9.0;
    
    private int mCurrentBufferPercentage;
    private int mSeekWhenPrepared;  // seek position to apply once ready
    
    private boolean mCanPause;
    private boolean mCanSeekBack;
    private boolean mCanSeekForward;
    
    private MediaController     mMediaController;
    private String 				mTvId            = null;
    private QYPlayerSettings     settings         = null;
    private int                 codec_type       = QYPlayerCodecType.ACC_By_SDK;
    /**
     * Kept by start, pause, startVideo and release rather than read from the player; isPlaying()
     * returns it.
     */
    private boolean isPlaying = false;
    
    private void initVideoView(){
        mCurrentState  	= STATE_IDLE;
        mTargetState    = STATE_IDLE;
        mVideoWidth  	= 0;
        mVideoHeight 	= 0;
   
        // The surface lifecycle drives playback: creation calls openVideo and destruction releases
        // the player.
        getHolder().addCallback(mSHCallback);
        // Newer Android versions ignore this type setting and choose it automatically.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        mCurrentState  = STATE_IDLE;
        mTargetState   = STATE_IDLE;   
    }
   
    /**
     * 设置播放视频需要的的信息，Surface已创建时会立即开始播放，
     * 否则在Surface创建后播放
     * @param movieid ：爱奇艺视频id
     */
    public void setPlayData(String movieid){
        Log.d(TAG, "setPlayData, tvId = " + movieid);
       	mTvId = movieid;
 		// Without a surface, openVideo returns early and surfaceCreated retries later with the id
 		// stored above.
 		openVideo();
    }
    /**
     *  
     * @param callBack  ： 用户的回调接口
     */
    public void setPlayerCallBack(IQYPlayerHandlerCallBack callBack){
       	// Events that arrive before a callback is set are dropped, because each forwarding handler
       	// checks for null.
       	mCallBack = callBack;
    }
    
    
    /*
     * 恢复播放
     */
	public void start() {
		if (null != mMediaPlayer) {
			// isPlaying is set at once, without waiting for any confirmation from the player.
			mMediaPlayer.Resume();
			isPlaying = true;
		}
	}
	
	/*
	 * 暂停播放
	 */
    public void pause() {
        if (null != mMediaPlayer) {
         	mMediaPlayer.Pause();
           	isPlaying = false;
        }
    }
	
    /*
     * 得到视频的时长信息
     */
	public int getDuration() {
		int duration = 0;
		if (null != mMediaPlayer) {
			// The cast keeps only the low 32 bits of the long, so values beyond the int range
			// wrap.
			duration = (int)mMediaPlayer.GetDuration();
		}
		return duration;
	}

    /*
     * 得到视频播放的进度信息
     */
	public int getCurrentPosition() {
		int progress = 0;
		if (null != mMediaPlayer) {
			progress = (int)mMediaPlayer.GetTime();
		}
		return progress;
	}

    /*
     * 拖动到指定的播放位置
     */
	public void seekTo(int i) {
		if (null != mMediaPlayer) {
        	// The position goes to the player unchanged; completion is reported later through
        	// OnSeekSuccess.
        	mMediaPlayer.SeekTo(i);
		}
		
	}
	
    /*
     * 是否此刻正在播放
     */
	public boolean isPlaying() {
		return isPlaying;
	}
	
	/*
	 * TODO if we need it...
	 */
	@Deprecated
	public int getBufferPercentage() {
		// These members return fixed values whatever the player's state.
		return 0;
	}

	/*
	 * TODO if we need it...
	 */
	@Deprecated
	public boolean canPause() {
		return false;
	}

	/*
	 * TODO if we need it...
	 */
	@Deprecated
	public boolean canSeekBackward() {
		return true;
	}

	/*
	 * TODO if we need it...
	 */
	@Deprecated
	public boolean canSeekForward() {
		return false;
	}

	/*
	 * TODO if we need it...
	 */
	@Deprecated
	public int getAudioSessionId() {
		return 0;
	}
 
    // all listeners
    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback(){
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h){
            Log.d(TAG,  "surfaceChanged, w = " + w + ", h = " + h);
        	// Resumes only when playing is the target and the surface size equals the size last
        	// given to setVideoViewSize.
        	boolean isValidState =  (mTargetState == STATE_PLAYING);
        	boolean hasValidSize = (mVideoWidth == w && mVideoHeight == h);
            if (mMediaPlayer != null && isValidState && hasValidSize){
                if (mSeekWhenPrepared != 0){
                    seekTo(mSeekWhenPrepared);
                }
                start();
            }
        }
        // SurfaceView是异步初始化的，此时初始化mSurfaceHolder
        public void surfaceCreated(SurfaceHolder holder){
        	Log.d(TAG, "surfaceCreated");
        	// Stored before openVideo runs, because openVideo returns early without a holder.
        	mSurfaceHolder = holder;
        	openVideo();
        }
        public void surfaceDestroyed(SurfaceHolder holder){
        	Log.d(TAG, "surfaceDestroyed");
        	// 在此将SurfaceHolder设置为null，防止openVideo使用已销毁的SurfaceHolder
        	mSurfaceHolder = null;
        	if (mMediaController != null){
        		mMediaController.hide();
        	}
        	// Passing true frees the player and also resets the target state to idle.
        	release(true);
        }
    };
    
    private static final String TAG = "QiyiVideoView";
    
   
    private void openVideo(){
    	Log.d(TAG, "openVideo, mTvId = " + mTvId);
    	// Both an id and a live surface are preconditions; a missing one is supplied later by
    	// setPlayData or surfaceCreated, each of which calls this again.
    	if (null == mTvId || null == mSurfaceHolder){
    	  	Log.e(TAG, "openVideo, mTvId or mSurfaceHolder is null, return, may try again later");
    	   	return;
    	}
    	// Frees any earlier player first, so only one player is open at a time; false keeps
    	// mTargetState.
    	release(false);
    	try {
        	mMediaPlayer = new PumaPlayer();
     	    mCurrentBufferPercentage = 0;
     	    settings = new QYPlayerSettings();
            // Fixed playback settings; codec_type is copied from the field, which starts as
            // ACC_By_SDK.
            settings.bitstream = 2; 
            settings.skip_titles = false;
            settings.skip_trailer = false;
            settings.adaptive_bitstream = false;
            settings.subtitle_lang = 1;
            settings.subtitle_render = 2;
            settings.codec_type = codec_type;
            settings.codec_flag2 = 1;
            QYPlayerAppInfo app_info = new QYPlayerAppInfo();
            // Registering this view as handler routes the player's events to the On* methods
            // below.
            app_info.handler = this;
            app_info.settings = settings;
            if (mMediaPlayer != null) {
                    // When Initialize returns false, the method returns with the new player still
                    // assigned and mCurrentState unchanged.
                    if (mMediaPlayer.Initialize(app_info, getContext().getApplicationContext()) == false) {
                            return;
                    }
            }
            Log.d(TAG,  "codec_type : " + codec_type);
            QYPlayerVideoInfo videoInfo = mMediaPlayer.GetVideoInfo();
            if (videoInfo != null) {
                    Log.d(TAG, String.format("VideoInfo---%s", videoInfo.albumid));
            }
            startVideo();

            
            // Sent only after startVideo has prepared and started the movie.
            mMediaPlayer.InvokeQYPlayerCommand(2011, "{\"video_delay\":0}");
            mCurrentState = STATE_PREPARING;
		} catch (CreatePumaPlayerException e) {
			e.printStackTrace();
			// The constructor threw, so mMediaPlayer is still null after release(false) and the
			// control methods do nothing.
			mCurrentState  = STATE_ERROR;
			mTargetState   = STATE_ERROR;
		}
    }
    private void startVideo(){
    	Log.d(TAG, "startVideo");
        QYPlayerMovieParams info = new QYPlayerMovieParams();
        info.tvid = mTvId;
        // Only tvid is set here, so type keeps the default that QYPlayerMovieParams gives it.
        if (info.type == 11) {
            info.cupid_vvid = -1;
        }
    	// For type 5 nothing is prepared or started, and isPlaying keeps the false that release
    	// left.
    	if (info.type != 5) {
            mMediaPlayer.PrepareMovie(info);
    		// SetWindow uses mSurfaceHolder, which openVideo has already checked is non-null.
    		mMediaPlayer.SetWindow(mSurfaceHolder);
            int location[] = new int[2];  
            //获取在屏幕上的绝对坐标  
            getLocationOnScreen(location);
    		// Uses the view's current size, not the size from setVideoViewSize; a later
    		// setVideoViewSize call sends a new rectangle.
    		mMediaPlayer.SetVideoRect(location[0], location[1], getWidth(), getHeight());
    		mMediaPlayer.Start();
            isPlaying =  true;
    	}
    }

    public void release(){
    	// The public form always clears the target state as well.
    	release(true);
    }
    
    private void release(boolean cleartargetstate){
        Log.d(TAG, "release");
        // The states change only when a player exists, but isPlaying is cleared either way.
        if (mMediaPlayer != null){
          	mMediaPlayer.Release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (cleartargetstate){
            	mTargetState  = STATE_IDLE;
            }
        }
        isPlaying = false;
    }

	@Override
	public void OnSeekSuccess(long timeinmillisecond) {
		if (mCallBack != null) {
			mCallBack.OnSeekSuccess(timeinmillisecond);
		}
	}

	@Override
	public void OnWaiting(boolean flag) {
		if (mCallBack != null) {
			mCallBack.OnWaiting(flag);
		}
	}

	@Override
	public void OnStart() {
		
	}

	@Override
	public void OnPrepared() {
		
	}

	@Override
	public void OnPlayerStateChanged(int state) {
		if (mCallBack != null) {
			mCallBack.OnPlayerStateChanged(state);
		}
	}

	@Override
	public void OnError(QYPlayerError error) {
		if (mCallBack != null ) {
			ErrorCode qiyiERRORCode = ErrorCode.UNKNOW_ERROR;
			// Codes 103 and 105 share a mapping, and unlisted codes stay UNKNOW_ERROR; for example
			// code 104 reaches the callback as PERMISSION_DENIED.
			switch (error.code) {
				case 101:
					qiyiERRORCode = ErrorCode.TIME_OUT;
					break;
				case 102:
					qiyiERRORCode = ErrorCode.REQUEST_ERROR;
					break;
				case 105:
				case 103:
					qiyiERRORCode = ErrorCode.SERVER_DATA_ERROR;
					break;
				case 104:
					qiyiERRORCode = ErrorCode.PERMISSION_DENIED;
					break;
				default:
					break;
			}
			mCallBack.OnError(qiyiERRORCode);
		}
	}

	/**
	 * This handler and the ones below ignore their events.
	 */
	@Override
	public void OnQYPlayerCallback(int what, String data) {
		
	}

	@Override
	public void OnVideoRenderAreaChanged(int screen_x, int screen_y,
			int video_width, int video_height) {
		
	}

	@Override
	public void OnSendPingback(int pageType, int pingbackType) {
		
	}

	@Override
	public void OnBitStreamChanging(int old_bitstream, int new_bitstream,
			int reason) {
		
	}

	@Override
	public void OnBitStreamChanged(int old_bitstream, int new_bitstream) {
		
	}

	@Override
	public void OnGotAudioData(int channel_num, byte[] data, int data_len,
			double time, double duration) {
		
	}

	@Override
	public void OnLiveStreamCallback(int what, String json_data) {
		
	}

	@Override
	public void OnAudioTrackChanging(QYPlayerAudioTrackLanguage old_language,
			QYPlayerAudioTrackLanguage new_language,
			int strategy) {
		
	}

	@Override
	public void OnAudioTrackChanged(QYPlayerAudioTrackLanguage old_language,
			QYPlayerAudioTrackLanguage new_language) {
		
	}

	@Override
	public void OnTrialWatching(int type, long remainTime, long totalTime,
			String text) {
		
	}

	@Override
	public void OnSnapShot(byte[] data, int width, int height, int bpp) {
		
	}

	@Override
	public void OnSubtitleLanguageChanged(int language) {
		
	}

	@Override
	public void OnShowSubtitle(String text) {
		
	}

	@Override
	public void OnAdPrepared() {
		
	}

	@Override
	public void OnAdCallback(int what, String data) {
		
	}
	
	/**
	 * 
	 * 设置视频窗口的大小（非全屏）
	 * @param width   : 宽度
	 * @param height  : 高度
	 */
	public void setVideoViewSize(int width,int height){
		mVideoHeight = height;
		mVideoWidth = width;
		// This overload always uses VS_Original, the non-full-screen fit.
		mVideoScale = VideoScale.VS_Original; 
    	if (mMediaPlayer != null) {
    		mMediaPlayer.SetVideoScale(mVideoScale);
    	}
        // Here the layout is resized before the rectangle is sent; the three-argument overload
        // does the reverse.
        setVideoViewScale(mVideoWidth, mVideoHeight);
        int location[] = new int[2];  
        //获取在屏幕上的绝对坐标  
        getLocationOnScreen(location);
        if (mMediaPlayer != null) {
            // Sends the requested size, not the 16:9 box from setVideoViewScale, at the position
            // the current layout gives, since new layout params take effect only on a later layout
            // pass.
            mMediaPlayer.SetVideoRect(location[0], location[1], mVideoWidth, mVideoHeight);
        }
	}
	
    /**
     * 
     * 设置视频窗口的大小
     * @param width   ： 宽度
     * @param height  ： 高度
     * @param ifFullScreen : 如果进入全屏，请传True
     */
	public void setVideoViewSize(int width,int height,boolean ifFullScreen){
		mVideoHeight = height;
		mVideoWidth = width;
    	// VS_Overspread selects the covering full-screen fit in setVideoViewScale; any other value
    	// selects the inside fit.
    	if(ifFullScreen){
    		mVideoScale = VideoScale.VS_Overspread;
    	}else{
    		mVideoScale = VideoScale.VS_Original;
    	}
    	// Only the scale call is guarded here; the layout resize below runs even with no player.
    	if (mMediaPlayer != null) 
    		mMediaPlayer.SetVideoScale(mVideoScale);
        int location[] = new int[2];  
        //获取在屏幕上的绝对坐标  
        getLocationOnScreen(location);
        if (mMediaPlayer != null) {
            mMediaPlayer.SetVideoRect(location[0], location[1], mVideoWidth, mVideoHeight);
        }
        setVideoViewScale(mVideoWidth, mVideoHeight);
	}
	
	/**
	 * Fits a 16:9 box to vw by vh and writes it into the layout params; the comparison divides vw
	 * by vh, so vh must be non-zero.
	 */
	private void setVideoViewScale(int vw,int vh){
	        int viewWidth = vw;
	        int viewHeight = vh;
	        if(mVideoScale == VideoScale.VS_Overspread){//全屏
	        	 // Full screen (VS_Overspread) grows the box to cover width and height at
	        	 // widthHeightRatio, so part of the video may fall outside the view. Example:
	        	 // 1080x1080 becomes 1920x1080.
	        	 if((double)vw / vh<widthHeightRatio){
	                 viewWidth = (int)(vh*widthHeightRatio);
	                 viewHeight = vh;
	             }else{
	                 viewWidth = vw;
	                 viewHeight = (int)(vw / widthHeightRatio);
	             }
	        }else{
	             // The inside fit keeps the box within vw by vh. For example, 1000x1000 gives
	             // 1000x562 and 2000x1000 gives 1777x1000, because the int casts truncate.
	             if((double)vw / vh<widthHeightRatio){
	            	 viewWidth = vw;
	            	 viewHeight = (int)(vw / widthHeightRatio);
	             }else{
	            	 viewWidth = (int)(vh*widthHeightRatio);
	            	 viewHeight = vh;
	             } 
	        }
	        ViewGroup.LayoutParams lp = getLayoutParams();  
	        // A view with no layout params, such as one not yet added to a parent, keeps its size
	        // unchanged.
	        if (lp != null) {
	        	lp.height = viewHeight;  
	        	lp.width = viewWidth;
	        	setLayoutParams(lp);  
	        }
	}  

}
