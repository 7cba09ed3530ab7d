/*
 * Feeds NativeMediaPlayerCallbackBridge event codes with JSON payloads and checks that each
 * reaches the app through PumaPlayer as a RecordingHandler event, in call order. Malformed
 * payloads and unknown codes must add no event, and some leave an Error line under the CLog tag. A
 * NativeMediaPlayerBridge on id 0 shows the fallback value each getter returns when the engine has
 * no answer. setUp clears the events after opening the player, so only events the bridge causes
 * are compared.
 */
package com.iqiyi.player.nativemediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.iqiyi.player.qyplayer.PumaPlayer;
import com.iqiyi.player.qyplayer.QYPlayerAudioTrackLanguage;
import com.iqiyi.player.qyplayer.QYPlayerMovieParams;
import com.iqiyi.player.qyplayer.RecordingHandler;
import com.velreren.video.playcore.QiyiVideoView;
import com.velreren.video.playcore.StartUpTest;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeMediaPlayerCallbackBridgeTest {
	private final RecordingHandler handler = new RecordingHandler();
	private PumaPlayer player;
	private NativeMediaPlayerCallbackBridge bridge;

	@Before
	public void setUp() throws Exception {
		QiyiVideoView.init(StartUpTest.installedApp());
		// The player has to exist before the bridge, whose handler comes from the app info this
		// open filled in.
		player = handler.open(0);
		// the handler that the engine's events go to, as Initialize set it up
		bridge = new NativeMediaPlayerCallbackBridge(handler.appInfo.handler);
		// Opening the player records events of its own; they are cleared so the lists below start
		// empty.
		handler.events.clear();
	}

	@Test
	public void everyEventCodeReachesTheAppThroughPumaPlayer() {
		// Track fields shared by codes 16 and 17; each track shows up in the event as
		// lang/type/channel_type, here 1/0/2 and 2/0/2.
		String track = "\"from_audiotrack.lang\":1,\"from_audiotrack.type\":0,\"from_audiotrack.channel_type\":2,"
				+ "\"from_audiotrack.extend_info\":\"\",\"to_audiotrack.lang\":2,\"to_audiotrack.type\":0,"
				+ "\"to_audiotrack.channel_type\":2,\"to_audiotrack.extend_info\":\"\"";
		bridge.OnNC(1, "{\"msec\":5}");
		// The event carries the numeric code and response_code, the string "7" read as 7;
		// server_code is not shown.
		bridge.OnNC(2, "{\"error_no.code\":101,\"error_no.server_code\":\"s\",\"error_no.response_code\":\"7\",\"error_no.extend_info\":\"\"}");
		bridge.OnNC(3, "{\"value\":true}");
		bridge.OnNC(4, "{\"to_state\":16}");
		bridge.OnNC(5, "{\"x\":1,\"y\":2,\"width\":3,\"height\":4}");
		bridge.OnNC(6, "{\"from_bitstream\":1,\"to_bitstream\":2,\"duration\":9}");
		bridge.OnNC(7, "{\"from_bitstream\":1,\"to_bitstream\":2}");
		bridge.OnNC(8, "{\"try_and_see_type\":1,\"start_time\":0,\"end_time\":60,\"auth_result\":\"\"}");
		bridge.OnNC(9, "{\"subtitle\":\"hi\"}");
		// Codes 10, 19 and 18 carry no payload and give OnStart, OnPrepared and OnAdPrepared.
		bridge.OnNC(10, null);
		bridge.OnNC(12, "{\"type\":1,\"param\":2}");
		bridge.OnNC(14, "{\"command\":3,\"params\":\"a\"}");
		bridge.OnNC(15, "{\"command\":4,\"params\":\"b\"}");
		bridge.OnNC(16, "{" + track + ",\"duration\":0}");
		bridge.OnNC(17, "{" + track + "}");
		bridge.OnNC(19, null);
		bridge.OnNC(18, null);
		bridge.OnNC(21, "{\"command\":7,\"params\":\"c\"}");
		bridge.OnNC(23, "{\"current_subtitle_language\":3}");
		// Audio data reports the first argument and the length; the snapshot reports width x
		// height.
		bridge.OnGotAudioData(1, new byte[8], 8, 0, 0);
		bridge.OnSnapShot(new byte[16], 2, 2, 0);

		assertEquals(Arrays.asList("OnSeekSuccess 5", "OnError 101 7", "OnWaiting true", "OnPlayerStateChanged 16",
				"OnVideoRenderAreaChanged 1 2 3 4", "OnBitStreamChanging 1 2 9", "OnBitStreamChanged 1 2",
				"OnTrialWatching 1 0 60", "OnShowSubtitle hi", "OnStart", "OnSendPingback 1 2", "OnAdCallback 3 a",
				"OnLiveStreamCallback 4 b", "OnAudioTrackChanging 1/0/2 2/0/2 0", "OnAudioTrackChanged 1/0/2 2/0/2",
				"OnPrepared", "OnAdPrepared", "OnQYPlayerCallback 7 c", "OnSubtitleLanguageChanged 3",
				"OnGotAudioData 1 8", "OnSnapShot 2x2"), handler.events);
	}

	@Test
	public void aPayloadLackingAKeyOrAnUnknownCodeIsDroppedWithALogLine() {
		// A missing key, text that isn't JSON, a track without its other fields, and the codes 11
		// and 22 all add no event.
		bridge.OnNC(1, "{}");
		bridge.OnNC(4, "not json");
		bridge.OnNC(16, "{\"from_audiotrack.lang\":1}");
		bridge.OnNC(11, "{}");
		bridge.OnNC(22, "{}");

		assertEquals(0, handler.events.size());
		// Each of the first three log lines names the callback and, for the first two, the payload
		// that was dropped.
		String logs = ShadowLog.getLogsForTag("CLog").toString();
		assertTrue(logs.contains("Error:OnSeekSuccess,{}"));
		assertTrue(logs.contains("Error:OnPlayerStateChanged,not json"));
		assertTrue(logs.contains("Error:OnAudioTrackChanging"));
	}

	@Test
	public void emptyRepliesGiveEachGettersFallback() {
		// Id 0 names no player, so every getter gets an empty reply and falls back.
		NativeMediaPlayerBridge unknown = new NativeMediaPlayerBridge(0);

		// The fallbacks differ by getter: 2 for bitstream and end reason, true for waiting, 0 for
		// numbers, null for lists, and objects with defaults filled in.
		assertEquals(2, unknown.GetCurrentBitStream());
		assertEquals(2, unknown.GetEndStateReason());
		assertTrue(unknown.GetWaiting());
		assertEquals(0, unknown.GetState());
		assertEquals(0, unknown.GetDuration());
		assertNull(unknown.GetBitStreams(new QYPlayerAudioTrackLanguage()));
		assertNull(unknown.GetAudioTracks());
		assertNull(unknown.GetSubtitleLanguages());
		assertEquals(2, unknown.GetCurrentAudioTrack().channel_type);
		assertEquals(1, unknown.GetVideoInfo().pano_type);
		assertEquals(0, unknown.GetErrorCode().code);
		assertEquals("", unknown.GetMovieJSON());
	}

	@Test
	public void sizeZeroGivesAnEmptyListNotNull() {
		QYPlayerMovieParams movie = new QYPlayerMovieParams();
		movie.tvid = "1001";
		// An empty bitstreams list in extend_info.
		movie.extend_info = "{\"bitstreams\":[]}";
		player.PrepareMovie(movie);

		// Size zero gives an empty array, where no reply at all gives null, as in the previous
		// test.
		assertArrayEquals(new int[0], player.GetBitStreams(new QYPlayerAudioTrackLanguage()));
	}
}
