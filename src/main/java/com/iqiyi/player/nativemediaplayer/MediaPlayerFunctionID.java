/*
 * Gives each player operation a fixed integer code, numbered from 5 to 55 with no gaps or repeats.
 * The NativeMediaPlayer method names do not always match these names. Because each value is a
 * compile-time static final int constant, Java copies the number into every class that uses it.
 * Changing an existing value therefore needs every user recompiled, and two names must never share
 * a number.
 */
package com.iqiyi.player.nativemediaplayer;

public class MediaPlayerFunctionID {
/**< player function ID  */
	public static final int Login =                      5;
	public static final int Logout =                     6;
	public static final int PrepareMovie =               7;
	public static final int GetMovieJSON =               8;
	public static final int GetVideoInfo =               9;
	public static final int GetLogoInfo =               10;

	public static final int SetNextMovie =              11;
	public static final int GetBitStreams =             12;
	public static final int GetAudioTracks =            13;
	public static final int GetSubtitleLanguages =      14;

	public static final int GetCurrentSubtitleLanguage =15;
	public static final int GetCurrentAudioTrack =      16;
	public static final int GetCurrentBitStream =       17;
	public static final int GetDuration =               18;

	/**
	 * NativeMediaPlayer has no GetCurrentTime method; its time getter is named GetTime.
	 */
	public static final int GetCurrentTime =            19;
	public static final int GetBufferLength =           20;
	public static final int Start =                     21;
	public static final int Pause =                     22;

	public static final int Resume =                    23;
	public static final int Stop =                      24;
	public static final int ClearSurface =              25;
	public static final int SeekTo =                    26;

	public static final int SwitchBitStream =           27;
	public static final int SwitchAudioStream =         28;
	public static final int StartAdaptiveBitStream =    29;
	/**
	 * Titles and trailer get separate codes here, while NativeMediaPlayer sets both in one
	 * SkipTitleAndTail(skipTitle, skipTail) call.
	 */
	public static final int SetSkipTitles =             30;

	public static final int SetSkipTrailer =            31;
	public static final int SetMute =                   32;
	public static final int SetVideoScale =             33;
	public static final int GetVideoScale =             34;

	public static final int SetVideoRect =              35;
	public static final int Zoom =                      36;
	public static final int SwitchSubtitle =            37;
	public static final int GetState =                  38;

	public static final int GetEndStateReason =         39;
	public static final int Release =                   40;
	public static final int Retry =                     41;
	public static final int GetErrorCode =              42;

	public static final int GetAdCountDown =            43;
	public static final int SleepPlayer =               44;
	public static final int WakeupPlayer =              45;
	/**
	 * StartLoad and StopLoad have no methods of the same name in NativeMediaPlayer; the nearest
	 * names there are ResumeLoad and PauseLoad.
	 */
	public static final int StartLoad =                 46;

	public static final int StopLoad =                  47;
	public static final int SetNullWindow =             48;
	public static final int InvokeAdCommand =           49;
	public static final int InvokePumaPlayerCommand =   50;

	public static final int InvokeMediaPlayerCommand =  51;
	public static final int SetPlayerState =            52;
	public static final int GetWaiting =                53;
	public static final int SetVolume =                 54;

	/**
	 * SnapShot is the highest code, so a new entry placed after it would take 56 to keep the run
	 * unbroken.
	 */
	public static final int SnapShot =                  55;

};
