/*
 * Implements the player handler for tests by turning each callback into one text line in events,
 * in call order, so tests can compare whole sequences with list equality. The audio-data and
 * snapshot callbacks also keep their byte array in lastData. open() builds and initializes a
 * PumaPlayer as an app would, with this handler wired in. Every player opened through one handler
 * writes to the same list, so their events interleave.
 */
package com.iqiyi.player.qyplayer;

import com.velreren.video.playcore.StartUpTest;

import java.util.ArrayList;
import java.util.List;

/** The app's handler in tests: records every event as a line. */
public class RecordingHandler implements IQYPlayerHandler {
	/**
	 * Lines are formatted as the callback name followed by its arguments separated by spaces. The
	 * handler never clears the list itself; tests clear it.
	 */
	public final List<String> events = new ArrayList<>();
	/**
	 * Overwritten by each OnGotAudioData or OnSnapShot, so it holds only the most recent buffer.
	 */
	public byte[] lastData;
	/** What the last player opened by open() was initialized with. */
	public QYPlayerAppInfo appInfo;

	/** A PumaPlayer initialized as an app would, with this handler and the given codec type. */
	public PumaPlayer open(int codecType) throws CreatePumaPlayerException {
		PumaPlayer player = new PumaPlayer();
		// Replaced on every call, so appInfo always describes the last player opened.
		appInfo = new QYPlayerAppInfo();
		appInfo.handler = this;
		appInfo.settings = new QYPlayerSettings();
		appInfo.settings.codec_type = codecType;
		// A false return from Initialize becomes an AssertionError, so a broken engine setup fails
		// the test at once.
		if (!player.Initialize(appInfo, StartUpTest.installedApp())) throw new AssertionError("Initialize failed");
		return player;
	}

	private void add(String event) { events.add(event); }
	/**
	 * Renders a track as lang/type/channel_type, for example "2/0/2".
	 */
	private static String track(QYPlayerAudioTrackLanguage t) { return t.lang + "/" + t.type + "/" + t.channel_type; }

	public void OnSeekSuccess(long time) { add("OnSeekSuccess " + time); }
	public void OnWaiting(boolean waiting) { add("OnWaiting " + waiting); }
	public void OnPlayerStateChanged(int state) { add("OnPlayerStateChanged " + state); }
	public void OnVideoRenderAreaChanged(int x, int y, int w, int h) { add("OnVideoRenderAreaChanged " + x + " " + y + " " + w + " " + h); }
	public void OnBitStreamChanging(int from, int to, int duration) { add("OnBitStreamChanging " + from + " " + to + " " + duration); }
	public void OnBitStreamChanged(int from, int to) { add("OnBitStreamChanged " + from + " " + to); }
	/**
	 * The info string is left out of the line; only type, count and time are compared.
	 */
	public void OnTrialWatching(int type, long num, long time, String info) { add("OnTrialWatching " + type + " " + num + " " + time); }
	public void OnShowSubtitle(String content) { add("OnShowSubtitle " + content); }
	public void OnSubtitleLanguageChanged(int lang) { add("OnSubtitleLanguageChanged " + lang); }
	public void OnStart() { add("OnStart"); }
	/**
	 * Only code and response_code are recorded, for example "OnError 102 0".
	 */
	public void OnError(QYPlayerError error) { add("OnError " + error.code + " " + error.response_code); }
	public void OnSendPingback(int id, int value) { add("OnSendPingback " + id + " " + value); }
	public void OnLiveStreamCallback(int cmd, String info) { add("OnLiveStreamCallback " + cmd + " " + info); }
	public void OnAudioTrackChanging(QYPlayerAudioTrackLanguage from, QYPlayerAudioTrackLanguage to, int duration) {
		add("OnAudioTrackChanging " + track(from) + " " + track(to) + " " + duration);
	}
	public void OnAudioTrackChanged(QYPlayerAudioTrackLanguage from, QYPlayerAudioTrackLanguage to) {
		add("OnAudioTrackChanged " + track(from) + " " + track(to));
	}
	public void OnAdPrepared() { add("OnAdPrepared"); }
	public void OnPrepared() { add("OnPrepared"); }
	public void OnAdCallback(int cmd, String info) { add("OnAdCallback " + cmd + " " + info); }
	public void OnQYPlayerCallback(int cmd, String info) { add("OnQYPlayerCallback " + cmd + " " + info); }
	public void OnGotAudioData(int type, byte[] data, int length, double pts, double video_pts) {
		lastData = data;
		add("OnGotAudioData " + type + " " + length);
	}
	public void OnSnapShot(byte[] data, int width, int height, int format) {
		lastData = data;
		add("OnSnapShot " + width + "x" + height);
	}
}
