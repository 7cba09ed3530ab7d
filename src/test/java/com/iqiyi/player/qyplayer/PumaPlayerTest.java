/*
 * Drives a PumaPlayer through its public calls and checks two kinds of evidence: the callback
 * lines that RecordingHandler records, and the engine's view of the movie, settings, commands and
 * user, parsed from GetMovieJSON or GetIQiyiPlayerInfo. setUp runs the engine init and opens a
 * fresh player for each test. The play helper prepares and starts a movie and then clears the
 * event log, so each test's assertions cover only what its own later calls cause. Timing tests
 * rely on short movie durations and real sleeps.
 */
package com.iqiyi.player.qyplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velreren.video.playcore.QiyiVideoView;
import com.velreren.video.playcore.StartUpTest;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PumaPlayerTest {
	/**
	 * A field initialized per test instance. The aWiredHeadset test also assigns it inside an
	 * anonymous QYPlayerAppInfo by qualifying it with PumaPlayerTest.this.
	 */
	private final RecordingHandler handler = new RecordingHandler();
	private Application app;
	private PumaPlayer player;

	@Before
	public void setUp() throws Exception {
		app = StartUpTest.installedApp();
		QiyiVideoView.init(app);
		player = handler.open(0);
	}

	private static QYPlayerMovieParams movie(String tvid, String extendInfo) {
		QYPlayerMovieParams movie = new QYPlayerMovieParams();
		movie.tvid = tvid;
		movie.extend_info = extendInfo;
		return movie;
	}

	private void play(String extendInfo) {
		player.PrepareMovie(movie("1001", extendInfo));
		player.Start();
		// Events from preparing and starting are dropped here, so the expected lists start with
		// the test's own calls.
		handler.events.clear();
	}

	private JSONObject movieJson() throws Exception {
		return new JSONObject(player.GetMovieJSON());
	}

	@Test
	public void streamChoiceSwitchesBitstreamAudioAndSubtitles() throws Exception {
		play("{}");
		// The test expects bitstreams 1, 2 and 4, and expects the movie to start on 1, which the
		// changing events below show as "1 4".
		assertArrayEquals(new int[] {1, 2, 4}, player.GetBitStreams(new QYPlayerAudioTrackLanguage()));
		player.SwitchBitStream(4);
		player.StartAdaptiveBitStream(1, 4);
		QYPlayerAudioTrackLanguage[] tracks = player.GetAudioTracks();
		// Track lines are written lang/type/channel_type, so "0/0/2 2/0/2" is a change from
		// language 0 to language 2 on channel type 2.
		player.SwitchAudioStream(tracks[1]);
		assertArrayEquals(new int[] {1, 3}, player.GetSubtitleLanguages());
		player.SwitchSubtitle(3);

		assertEquals(4, player.GetCurrentBitStream());
		assertEquals("[1,1,4]", movieJson().getJSONObject("settings").getJSONArray("adaptive").toString());
		assertEquals(2, player.GetCurrentAudioTrack().lang);
		assertEquals(3, player.GetCurrentSubtitleLanguage());
		assertEquals(Arrays.asList("OnBitStreamChanging 1 4 0", "OnBitStreamChanged 1 4",
				"OnAudioTrackChanging 0/0/2 2/0/2 0", "OnAudioTrackChanged 0/0/2 2/0/2",
				"OnSubtitleLanguageChanged 3"), handler.events.subList(0, 5));
		// The subtitle shown after the switch is checked only by its language prefix; the rest of
		// the text is left open.
		assertTrue(handler.events.get(5).startsWith("OnShowSubtitle [3]"));
	}

	@Test
	public void playbackFactsAnswerFromTheMovieAsPrepared() throws Exception {
		play("{\"duration\":90000,\"width\":1920,\"height\":1080,\"title_time\":5000}");

		QYPlayerVideoInfo info = player.GetVideoInfo();
		assertTrue(info.valid);
		assertEquals("1001", info.tvid);
		assertEquals(Arrays.asList(1920, 1080, 5000), Arrays.asList(info.width, info.height, info.title_time));
		assertEquals("1001", movieJson().getJSONObject("movie").getString("tvid"));
		assertEquals(90000, player.GetDuration());
		// 0x10 is the state reported as "OnPlayerStateChanged 16" together with OnStart once a
		// movie plays.
		assertEquals(0x10, player.GetState());
		assertEquals(0, player.GetEndStateReason());
		assertEquals(0, player.GetErrorCode().code);
		assertFalse(player.GetWaiting());
		assertEquals(30000, player.GetBufferLength());
		assertEquals(0, player.GetADCountDown());
		assertEquals(0, player.GetVideoScale());
		assertNotEquals(0, player.GetNativePlayerID());
	}

	@Test
	public void pictureAndSoundSettingsReachTheEngine() throws Exception {
		play("{}");
		player.SetMute(true);
		player.SetVolume(30, 40);
		player.Zoom(2);
		player.SkipTitleAndTail(true, false);
		player.SetVideoRect(0, 0, 1000, 1000);
		player.SetVideoScale(2);

		JSONObject settings = movieJson().getJSONObject("settings");
		assertEquals(1, settings.getInt("mute"));
		assertEquals("[30,40]", settings.getJSONArray("volume").toString());
		assertEquals(2, settings.getInt("zoom"));
		assertEquals(Arrays.asList(1, 0), Arrays.asList(settings.getInt("skip_titles"), settings.getInt("skip_trailer")));
		// Worked numbers for the render-area lines: fitting 1280x720 into 1000x1000 gives height
		// 1000*720/1280 = 562.5, kept as 562, and y = (1000-562)/2 = 219. Covering gives width
		// 1000*1280/720 = 1777.7, kept as 1777, and x = (1000-1777)/2, about -388.
		assertEquals(2, player.GetVideoScale());
		// the 1280x720 movie fits the square, then 16:9 covers it
		assertEquals(Arrays.asList("OnVideoRenderAreaChanged 0 219 1000 562",
				"OnVideoRenderAreaChanged -388 0 1777 1000"), handler.events);
	}

	@Test
	public void loginKeepsTheUserUntilLogoutAndIgnoresNull() throws Exception {
		QYPlayerUserInfo user = new QYPlayerUserInfo();
		user.passport_id = "p-42";
		player.Login(user);
		// A null login must leave the earlier user in place.
		player.Login(null);
		assertEquals("p-42", movieJson().getJSONObject("user").getString("passport_id"));

		player.Logout();
		assertTrue(movieJson().isNull("user"));
	}

	@Test
	public void sleepDetachesTheWindowAndStopsTheClockUntilWakeup() throws Exception {
		SurfaceHolder holder = new SurfaceView(app).getHolder();
		player.SetWindow(holder);
		assertSame(holder, player.GetWindow());
		play("{}");

		// While asleep the clock must stand still and the window must be detached; Wakeup restores
		// the clock.
		player.Sleep();
		long asleep = player.GetTime();
		Thread.sleep(30);
		assertNull(player.GetWindow());
		assertEquals(asleep, player.GetTime());

		player.Wakeup();
		Thread.sleep(30);
		assertTrue(player.GetTime() > asleep);
	}

	@Test
	public void lifeCycleCallsLoadStopAndRecreate() {
		play("{}");
		// PauseLoad shows as waiting with an empty buffer; ResumeLoad clears the waiting flag.
		player.PauseLoad();
		assertTrue(player.GetWaiting());
		assertEquals(0, player.GetBufferLength());
		player.ResumeLoad();
		assertFalse(player.GetWaiting());

		player.SetSurface(null);
		assertNull(player.GetWindow());
		player.RecreateSurfaceView();
		player.Stop();

		// Across all these calls only callback 10 from RecreateSurfaceView and state 128 from Stop
		// are reported.
		assertEquals(Arrays.asList("OnQYPlayerCallback 10 ", "OnPlayerStateChanged 128"), handler.events);
	}

	@Test
	public void retryAfterAnErrorPreparesAndStartsAgain() {
		// An empty tvid is expected to fail with error 102 and state 64 inside PrepareMovie
		// itself.
		player.PrepareMovie(movie("", "{}"));
		assertEquals(Arrays.asList("OnError 102 0", "OnPlayerStateChanged 64"), handler.events);
		assertEquals(102, player.GetErrorCode().code);

		// Retry prepares again with the same empty tvid, so error 102 repeats.
		player.Retry();

		assertEquals(Arrays.asList("OnError 102 0", "OnPlayerStateChanged 64",
				"OnError 102 0"), handler.events.subList(0, 3));
	}

	@Test
	public void nextMoviePlaysWhenTheCurrentOneEnds() throws Exception {
		// A 40 ms movie ends within the 60 ms sleep, and the queued 2002 movie takes over.
		play("{\"duration\":40}");
		player.SetNextMovie(movie("2002", "{\"duration\":600000}"));
		Thread.sleep(60);

		assertEquals(0x10, player.GetState());
		assertEquals("2002", player.GetVideoInfo().tvid);
		// The expected sequence is end (32), then state 2 and state 4, then prepared, playing (16)
		// and start.
		assertEquals(Arrays.asList("OnPlayerStateChanged 32", "OnPlayerStateChanged 2", "OnPlayerStateChanged 4",
				"OnPrepared", "OnPlayerStateChanged 16", "OnStart"), handler.events);
	}

	@Test
	public void releaseEndsThePlayerAndDropsLaterEvents() {
		play("{}");
		player.Release();
		// Once released, the player must drop callbacks, so this OnStart adds no line.
		player.OnStart();
		assertEquals(Arrays.asList("OnPlayerStateChanged 128"), handler.events);
	}

	@Test
	public void audioRouteFollowsTheHeadsetAndStartResendsRouteAndDolbyCommands() throws Exception {
		// With no headset, command 2007 routes sound to the speaker.
		assertEquals(1, movieJson().getJSONObject("commands").getJSONObject("2007").getInt("speaker"));

		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// Robolectric delivers the broadcast only when the main looper runs, so idle() is needed
		// before reading the route.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, movieJson().getJSONObject("commands").getJSONObject("2007").getInt("speaker"));

		// A headset state of 2, like 1, counts as plugged in.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, movieJson().getJSONObject("commands").getJSONObject("2007").getInt("speaker"));

		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(Looper.getMainLooper()).idle();
		// After unplugging, Start must resend the route command and the post-processing command.
		play("{}");
		JSONObject commands = movieJson().getJSONObject("commands");
		assertEquals(1, commands.getJSONObject("2007").getInt("speaker"));
		// no Dolby effect on this device: the engine's own post-processing is turned on
		assertEquals(1, commands.getJSONObject("2006").getInt("enable"));
	}

	@Test
	public void aWiredHeadsetAtInitializeRoutesToTheHeadset() throws Exception {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		// Initialize runs again on a player that is already open, now with the wired headset
		// reported as on.
		player.Initialize(new QYPlayerAppInfo() {{ handler = PumaPlayerTest.this.handler; settings = new QYPlayerSettings(); }}, app);
		assertEquals(0, movieJson().getJSONObject("commands").getJSONObject("2007").getInt("speaker"));
	}

	@Test
	public void commandsReachTheEngineAndBadJsonFor2008IsOnlyLogged() throws Exception {
		// Bad JSON for 2008 must not throw; the engine keeps the raw text.
		player.InvokeQYPlayerCommand(2008, "not json");
		player.InvokeAdCommand(3, "{\"slot\":1}");
		// This is static and engine-wide, so it shows in GetIQiyiPlayerInfo rather than in the
		// movie.
		PumaPlayer.SetIQiyiPlayerState("{\"network\":\"wifi\"}");

		JSONObject commands = movieJson().getJSONObject("commands");
		assertEquals("not json", commands.getString("2008"));
		assertEquals(1, commands.getJSONObject("3").getInt("slot"));
		assertEquals("wifi", new JSONObject(PumaPlayer.GetIQiyiPlayerInfo(0)).getJSONObject("player_state").getString("network"));
	}

	@Test
	public void snapshotAndAudioDataCarryTheEnginesBytes() {
		play("{\"width\":320,\"height\":180}");
		player.SnapShot();
		assertEquals("OnSnapShot 320x180", handler.events.get(0));
		// Four bytes per pixel: 320*180*4 = 230400 bytes.
		assertEquals(320 * 180 * 4, handler.lastData.length);

		// Audio data is enabled through command 2008; the pause and resume then yield one
		// 4096-byte audio callback.
		player.InvokeQYPlayerCommand(2008, "{\"enabled\":1}");
		player.Pause();
		player.Resume();
		assertEquals("OnGotAudioData 1 4096", handler.events.get(1));
	}

	@Test
	public void engineWideCallsKeepP2PAndInitState() throws Exception {
		QYPlayerP2PParams p2p = new QYPlayerP2PParams();
		p2p.device_id = "box-7";
		// The device id given to the P2P module shows under p2p in the engine info.
		assertTrue(PumaPlayer.InitializeIQiyiP2PModule(p2p, app));
		assertEquals("box-7", new JSONObject(PumaPlayer.GetIQiyiPlayerInfo(0)).getJSONObject("p2p").getString("device_id"));

		// Uninitializing clears p2p, keeps the type passed in, and drops the initialized flag; the
		// call is also written to the engine log.
		PumaPlayer.UninitializeIQiyiP2PModule(1);
		PumaPlayer.UnInitializeIQiyiPlayer();

		JSONObject info = new JSONObject(PumaPlayer.GetIQiyiPlayerInfo(0));
		assertTrue(info.isNull("p2p"));
		assertEquals(1, info.getInt("p2p_uninitialized_type"));
		assertEquals(0, info.getInt("initialized"));
		assertTrue(PumaPlayer.GetIQiyiPlayerLog().contains("UninitializeIQiyiP2PModule 1"));
	}

	@Test
	public void aChargedMovieEndsAtTheEndOfItsTrial() throws Exception {
		QYPlayerMovieParams charged = movie("3003", "{\"duration\":1000}");
		// A charged movie gets a trial, which the handler sees as "OnTrialWatching 1 0 100".
		charged.is_charge = true;
		player.PrepareMovie(charged);
		player.Start();
		assertTrue(handler.events.contains("OnTrialWatching 1 0 100"));

		// 150 ms is past the 100 ms trial, so the movie has ended with the clock held at 100 and
		// end reason 1.
		Thread.sleep(150);
		assertEquals(0x20, player.GetState());
		assertEquals(100, player.GetTime());
		assertEquals(1, player.GetEndStateReason());
	}
}
