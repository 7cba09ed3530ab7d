/*
 * Wraps an Android MediaPlayer behind the On* command methods and forwards MediaPlayer's events to
 * native code through the native_NativeOn* methods, tagged with the stored handler. A status field
 * holds one of the MEDIA_PLAYER_STATUS_* values and gates both which commands reach the
 * MediaPlayer and which callbacks are forwarded. The handler, URL and window are stored first;
 * OnStart then creates the player and begins asynchronous preparation. onPrepared moves the status
 * to prepared and reports the duration, and OnResume starts playback. OnStop and every listener
 * callback lock on this instance, so a stop cannot interleave with an event being forwarded.
 */
package com.iqiyi.player.nativemediaplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

public class SystemPlayer
  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener
{
  /**
   * Created in OnStart and set to null by OnStop and OnRelease; OnStop also sets the status to
   * stopped, a state the status checks in the command methods exclude.
   */
  private MediaPlayer system_player = null;
  
  /**
   * Either a SurfaceHolder or a Surface, kept so OnStart can attach it after setDataSource even
   * when the window arrived before the player existed; OnStop clears it.
   */
  private Object player_surface_or_surface_holder_ = null;
  
  private String uri = null;
  
  private int volume_left_ = 100;
  
  private int volume_right_ = 100;
  
  /**
   * Zero means no peer: every listener callback checks it before calling native code, and
   * OnRelease sets it back to zero so later events are dropped.
   */
  private long handler = 0L;//native peer passed back to the native callbacks
  
  private String TAG = "SystemPlayer JAVA";
  
  /**
   * Holds one of the MEDIA_PLAYER_STATUS_* values.
   */
  private int system_player_status_;
  /**
   * The values are ordered, and OnStop relies on that order by treating 3 through 6 as the range
   * where stop() is called.
   */
  private static final int MEDIA_PLAYER_STATUS_IDLE = 0;
  private static final int MEDIA_PLAYER_STATUS_INITIAL = 1;
  private static final int MEDIA_PLAYER_STATUS_PREPARING = 2;
  private static final int MEDIA_PLAYER_STATUS_PREPARED = 3;
  private static final int MEDIA_PLAYER_STATUS_PLAYING = 4;
  private static final int MEDIA_PLAYER_STATUS_PAUSE = 5;
  private static final int MEDIA_PLAYER_STATUS_STOPPED = 6;
  private static final int MEDIA_PLAYER_STATUS_ERROR = 7;
  
  /**
   * These are the what codes MediaPlayer passes to onInfo; here they only choose a log message,
   * and every code is forwarded either way.
   */
  public static final int MEDIA_INFO_BUFFERING_START = 701;
  public static final int MEDIA_INFO_BUFFERING_END = 702;
  public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
  
  /**
   * Clears only the pending URL and window; an existing MediaPlayer and the status are left as
   * they are.
   */
  public void OnInitialize()
  {
    this.player_surface_or_surface_holder_ = null;
    this.uri = null;
  }
  
  /**
   * Until this is set to a non-zero value, the listener callbacks log or drop events instead of
   * calling native code.
   */
  public void OnSetHandler(long systemPlayerAdpter)
  {
    Log.d(this.TAG, "OnSetHandler " + systemPlayerAdpter + " " + this);
    this.handler = systemPlayerAdpter;
  }
  
  /**
   * The first call creates the MediaPlayer and registers this object for all seven listener types;
   * a URL must already be set for preparation to begin.
   */
  public void OnStart()
  {
    Log.d(this.TAG, "JAVA OnStart.....");
    if (this.system_player == null)
    {
      Log.d(this.TAG, "OnStart new systemplayer  ");
      this.system_player_status_ = MEDIA_PLAYER_STATUS_IDLE;
      this.system_player = new MediaPlayer();
      this.system_player.setOnPreparedListener(this);
      this.system_player.setOnBufferingUpdateListener(this);
      this.system_player.setOnCompletionListener(this);
      this.system_player.setOnErrorListener(this);
      this.system_player.setOnInfoListener(this);
      this.system_player.setOnSeekCompleteListener(this);
      this.system_player.setOnVideoSizeChangedListener(this);
    }
    // With no URL the player is only created and the status stays idle.
    if ((this.system_player != null) && (this.uri != null)) {
      try
      {
        Log.d(this.TAG, "OnStart : " + this.uri + "  " + this);
        this.system_player.setLooping(false);
        this.system_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        
        Log.d(this.TAG, "before setDataSource : " + this.uri + "  " + this);
        this.system_player.setDataSource(this.uri);
        Log.d(this.TAG, "after setDataSource : " + this.uri + "  " + this);
        // The surface is attached before prepareAsync so video output is set when preparation
        // starts.
        if (this.player_surface_or_surface_holder_ != null) {
          setDisplayOrSurface(this.player_surface_or_surface_holder_);
        }
        this.system_player_status_ = MEDIA_PLAYER_STATUS_INITIAL;
        Log.d(this.TAG, "Onstart before prepareAsync");
        this.system_player.prepareAsync();
        Log.d(this.TAG, "Onstart after prepareAsync");
        // Status 2 is set only after prepareAsync returns. If any earlier step throws, the
        // failure reaches the native peer as an error, as MediaPlayer's own errors do.
        this.system_player_status_ = MEDIA_PLAYER_STATUS_PREPARING;
      }
      catch (Exception e)
      {
        Log.d(this.TAG, "Onstart Exception: ");
        e.printStackTrace();
        // At this point the status is idle or initial, so onError marks it as error and notifies
        // native code, provided the handler is set.
        onError(this.system_player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
      }
    }
  }
  
  /**
   * Only stores the URL; it takes effect on the next OnStart.
   */
  public void OnSetDataSource(String url)
  {
    Log.d(this.TAG, "OnSetDataSource : " + url + " " + this);
    this.uri = url;
  }
  
  /**
   * Pauses only from playing; any other state is logged and ignored, so a second pause does
   * nothing.
   */
  public void OnPause()
  {
    try
    {
      if (this.system_player_status_ == MEDIA_PLAYER_STATUS_PLAYING)
      {
        Log.d(this.TAG, "OnPause ...............");
        this.system_player.pause();
        this.system_player_status_ = MEDIA_PLAYER_STATUS_PAUSE;
      }
      else
      {
        Log.d(this.TAG, "OnPause invalid: " + this.system_player_status_);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Starts from prepared or paused, e.g. status 3 after onPrepared becomes 4; OnPause then gives
   * 5, and OnResume gives 4 again.
   */
  public void OnResume()
  {
    try
    {
      if ((this.system_player_status_ == MEDIA_PLAYER_STATUS_PREPARED) || (this.system_player_status_ == MEDIA_PLAYER_STATUS_PAUSE))
      {
        Log.d(this.TAG, "OnResume ...............");
        this.system_player.start();
        this.system_player_status_ = MEDIA_PLAYER_STATUS_PLAYING;
      }
      else
      {
        Log.d(this.TAG, "OnResume invalid: " + this.system_player_status_);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Locks this instance, as the callbacks do, so no event is forwarded in the middle of a stop; a
   * second call returns early once the status is stopped.
   */
  public void OnStop()
  {
    synchronized (this)
    {
      if (this.system_player == null) {
        return;
      }
      if (this.system_player_status_ == MEDIA_PLAYER_STATUS_STOPPED) {
        return;
      }
      Log.d(this.TAG, "OnStop ...............system_player_status_=" + this.system_player_status_);
      try
      {
        // Statuses 3 to 6 call stop() and statuses 7 call reset(), each followed by a 50 ms sleep;
        // statuses 0 to 2 go straight to release.
        if ((this.system_player_status_ >= MEDIA_PLAYER_STATUS_PREPARED) && (this.system_player_status_ < MEDIA_PLAYER_STATUS_ERROR))
        {
          this.system_player.stop();
          Thread.sleep(50L);
        }
        else if (this.system_player_status_ == MEDIA_PLAYER_STATUS_ERROR)
        {
          this.system_player.reset();
          Thread.sleep(50L);
        }
      }
      catch (Exception e)
      {
        Log.d(this.TAG, "OnStop() exception");
      }
      finally
      {
        try
        {
          // This runs whether or not stop or reset threw; the status then becomes stopped, so
          // later callbacks and gated commands are ignored.
          this.system_player.release();
        }
        catch (Exception e)
        {
          e.printStackTrace();
          Log.d(this.TAG, "system_player.release() excetion. " + e.getMessage());
        }
        this.system_player = null;
        this.system_player_status_ = MEDIA_PLAYER_STATUS_STOPPED;
        this.player_surface_or_surface_holder_ = null;
      }
      Log.d(this.TAG, "OnStop End ...............");
    }
  }
  
  /**
   * Returns the player to idle but keeps the URL and window; gated commands are ignored until the
   * player is prepared again.
   */
  public void OnReset()
  {
    if (this.system_player != null) {
      this.system_player.reset();
      this.system_player_status_ = MEDIA_PLAYER_STATUS_IDLE;
    }
  }
  
  /**
   * Seeks only in prepared, playing or paused; the result arrives later through onSeekComplete.
   */
  public void OnSeekTo(int msec)
  {
    try
    {
      if ((this.system_player_status_ == MEDIA_PLAYER_STATUS_PLAYING) || (this.system_player_status_ == MEDIA_PLAYER_STATUS_PAUSE) || (this.system_player_status_ == MEDIA_PLAYER_STATUS_PREPARED))
      {
        Log.d(this.TAG, "OnSeekTo ( " + msec + ")");
        this.system_player.seekTo(msec);
      }
      else
      {
        Log.d(this.TAG, "OnSeekTo invalid: " + this.system_player_status_);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public void OnSetMute(boolean isMute) {}
  
  public void OnSetVolume(int left, int right)
  {
    if ((this.system_player_status_ == MEDIA_PLAYER_STATUS_PAUSE) || (this.system_player_status_ == MEDIA_PLAYER_STATUS_PLAYING) || (this.system_player_status_ == MEDIA_PLAYER_STATUS_PREPARED)) {
      // Converts percentages to MediaPlayer's 0.0 to 1.0 gain, e.g. 50 becomes 0.5.
      this.system_player.setVolume((float)(left * 0.01D), (float)(right * 0.01D));
    } else {
      Log.d(this.TAG, "OnSetVolume system_player_status_ = " + this.system_player_status_);
    }
  }
  
  /**
   * Returns the position in milliseconds in an active state, 0 if the getter throws, and -1 when
   * no position can be read.
   */
  public int OnCurrentPosition()
  {
    if ((this.system_player_status_ == MEDIA_PLAYER_STATUS_PAUSE) || (this.system_player_status_ == MEDIA_PLAYER_STATUS_PLAYING) || (this.system_player_status_ == MEDIA_PLAYER_STATUS_PREPARED))
    {
      try
      {
        return this.system_player.getCurrentPosition();
      }
      catch (Exception e) {}
      return 0;
    }
    return -1;
  }
  
  /**
   * A non-null window is applied at once unless the status is stopped, and a null window pauses
   * playback if it is playing; in every case the window is stored for the next OnStart.
   */
  public void OnSetWindow(Object arg)
  {
    if (this.system_player != null) {
      if ((arg != null) && (this.system_player_status_ != MEDIA_PLAYER_STATUS_STOPPED)) {
        setDisplayOrSurface(arg);
      } else if (arg == null) {
        OnPause();
      }
    }
    this.player_surface_or_surface_holder_ = arg;
  }
  
  /**
   * The handler is cleared even if release throws; in that case the player and window fields keep
   * their values, and the status is never changed here.
   */
  public void OnRelease()
  {
    try
    {
      this.system_player.release();
      this.player_surface_or_surface_holder_ = null;
      this.system_player = null;
    }
    catch (Exception e) {}
    this.handler = 0L;
    Log.d(this.TAG, "this player has been released :" + this + "  " + this.system_player_status_);
  }
  
  /**
   * Reports the duration in milliseconds in an active state, otherwise -1.
   */
  public int OnGetDuration()
  {
    int duration = -1;
    if ((this.system_player_status_ == MEDIA_PLAYER_STATUS_PAUSE) || (this.system_player_status_ == MEDIA_PLAYER_STATUS_PLAYING) || (this.system_player_status_ == MEDIA_PLAYER_STATUS_PREPARED))
    {
      duration = this.system_player.getDuration();
      Log.d(this.TAG, "OnGetDuration = " + duration);
    }
    return duration;
  }
  
  /**
   * These native methods receive the handler so native code can route each event to its peer.
   */
  private native void native_NativeOnSeekComplete(long handler);
  
  private native void native_NativeOnError(long handler, int what, int extra);
  
  private native void native_NativeOnInfo(long handler, int what, int extra);
  
  private native void native_NativeOnCompletion(long handler);
  
  private native void native_NativeOnBufferingUpdate(long handler, int percent);
  
  private native void native_NativeOnPrepared(long handler, int duration);
  
  private native void native_NativeOnVideoSizeChanged(long handler, int width, int height);
  
  public void onSeekComplete(MediaPlayer mediaplayer)
  {
    synchronized (this)
    {
      // Seek completions are dropped after a stop or an error.
      if ((this.handler == 0L) || (this.system_player_status_ == MEDIA_PLAYER_STATUS_STOPPED) || (this.system_player_status_ == MEDIA_PLAYER_STATUS_ERROR)) {
        Log.d(this.TAG, "onSeekComplete invalid: " + this.system_player_status_);
      } else {
        native_NativeOnSeekComplete(this.handler);
      }
    }
  }
  
  /**
   * Forwards only the first error: once the status is error, later errors are logged and dropped.
   * Returning true tells MediaPlayer the error was handled, so it does not go on to call
   * onCompletion.
   */
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    synchronized (this)
    {
      Log.d(this.TAG, "onError ... " + this + "system_player: " + this.system_player + " mp :" + mp + " what=" + what + " extra = " + extra + " system_player_stopped " + this.system_player_status_ + "handler " + this.handler);
      if ((this.handler != 0L) && (this.system_player_status_ != MEDIA_PLAYER_STATUS_STOPPED) && (this.system_player_status_ != MEDIA_PLAYER_STATUS_ERROR))
      {
        Log.d(this.TAG, "onError ... " + this);
        this.system_player_status_ = MEDIA_PLAYER_STATUS_ERROR;
        native_NativeOnError(this.handler, what, extra);
      }
    }
    return true;
  }
  
  public boolean onInfo(MediaPlayer mp, int what, int extra)
  {
    synchronized (this)
    {
      if ((this.handler != 0L) && (this.system_player_status_ != MEDIA_PLAYER_STATUS_STOPPED) && (this.system_player_status_ != MEDIA_PLAYER_STATUS_ERROR))
      {
        if (what == MEDIA_INFO_BUFFERING_START) {
          Log.d(this.TAG, "MEDIA_INFO_BUFFERING_START ......");
        } else if (what == MEDIA_INFO_BUFFERING_END) {
          Log.d(this.TAG, "MEDIA_INFO_BUFFERING_END ......");
        } else if (what == MEDIA_INFO_VIDEO_RENDERING_START) {
          Log.d(this.TAG, "MEDIA_INFO_VIDEO_RENDERING_START ......");
        }
        // Every what code is forwarded, not just the three that get a log message.
        native_NativeOnInfo(this.handler, what, extra);
      }
    }
    return true;
  }
  
  public void onCompletion(MediaPlayer mp)
  {
    synchronized (this)
    {
      // This check excludes only the stopped status, so a completion after an error is still
      // forwarded.
      if ((this.handler != 0L) && (this.system_player_status_ != MEDIA_PLAYER_STATUS_STOPPED))
      {
        Log.d(this.TAG, "onCompletion ... " + this);
        native_NativeOnCompletion(this.handler);
      }
    }
  }
  
  public void onBufferingUpdate(MediaPlayer mp, int percent)
  {
    synchronized (this)
    {
      if (mp == null) {
        Log.d(this.TAG, "onBufferingUpdate MediaPlayer is null");
      }
      // A null mp is only logged; the percentage is still forwarded when the gate passes.
      if ((this.handler != 0L) && (this.system_player_status_ != MEDIA_PLAYER_STATUS_STOPPED) && (this.system_player_status_ != MEDIA_PLAYER_STATUS_ERROR))
      {
        Log.d(this.TAG, "onBufferingUpdate ... " + this + " : " + percent + "%" + " handler: " + this.handler);
        native_NativeOnBufferingUpdate(this.handler, percent);
      }
    }
  }
  
  public void onPrepared(MediaPlayer mp)
  {
    synchronized (this)
    {
      if ((this.handler != 0L) && (this.system_player_status_ != MEDIA_PLAYER_STATUS_STOPPED))
      {
        // Prepared is set before native code is notified, so OnResume and the getters work from
        // within that call.
        this.system_player_status_ = MEDIA_PLAYER_STATUS_PREPARED;
        Log.d(this.TAG, "onPrepared ... " + "duration = " + this + ", " + this.system_player.getDuration());
        native_NativeOnPrepared(this.handler, this.system_player.getDuration());
      }
      else
      {
        Log.d(this.TAG, "onPrepared invalid: " + this.system_player_status_);
      }
    }
  }
  
  public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
  {
    synchronized (this)
    {
      if ((this.handler != 0L) && (this.system_player_status_ != MEDIA_PLAYER_STATUS_STOPPED) && (this.system_player_status_ != MEDIA_PLAYER_STATUS_ERROR))
      {
        Log.d(this.TAG, "onVideoSizeChanged ... " + this);
        native_NativeOnVideoSizeChanged(this.handler, width, height);
      }
    }
  }
  
  /**
   * A SurfaceHolder goes to setDisplay and a Surface to setSurface; any other object is logged and
   * ignored. The player must already exist.
   */
  private void setDisplayOrSurface(Object obj)
  {
    if (obj instanceof SurfaceHolder)
    {
      SurfaceHolder surface_holder = (SurfaceHolder)obj;
      
      this.system_player.setDisplay(surface_holder);
      Log.d(this.TAG, "SystemPlayer::setDisplay : " + surface_holder + "surface is valid: " + surface_holder.getSurface().isValid());
    }
    else if (obj instanceof Surface)
    {
      Surface surface = (Surface)obj;
      
      this.system_player.setSurface(surface);
      Log.d(this.TAG, "SystemPlayer::setSurface : " + surface + "surface is valid: " + surface.isValid());
    }
    else
    {
      Log.e(this.TAG, "SystemPlayer::setDisplayOrSurface " + obj + "error");
    }
  }
}
