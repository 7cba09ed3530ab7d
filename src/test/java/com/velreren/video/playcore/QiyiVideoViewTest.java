/*
 * Tests QiyiVideoView as an app would use it: the view opens a player only once it has both play
 * data and a created surface, in whichever order they arrive, and it releases the player when the
 * surface is destroyed. The window system's part is played by calling the SurfaceHolder callbacks
 * from Robolectric's fake holder. The view's player callbacks are logged as short strings in
 * events. The private mMediaPlayer field is read by reflection, both to check whether a player
 * exists and to ask the engine what it received.
 */
package com.velreren.video.playcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.iqiyi.player.qyplayer.PumaPlayer;
import com.iqiyi.player.qyplayer.QYPlayerError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QiyiVideoViewTest {
	private final List<String> events = new ArrayList<>();
	private QiyiVideoView view;

	@Before
	public void setUp() {
		QiyiVideoView.init(StartUpTest.installedApp());
		// Each test builds a fresh view after init, so no player or play data carries over between
		// tests.
		view = new QiyiVideoView(StartUpTest.installedApp());
		view.setPlayerCallBack(new IQYPlayerHandlerCallBack() {
			public void OnPlayerStateChanged(int state) { events.add("state " + state); }
			public void OnSeekSuccess(long position) { events.add("seek " + position); }
			public void OnWaiting(boolean waiting) { events.add("waiting " + waiting); }
			public void OnError(ErrorCode error) { events.add("error " + error); }
		});
	}

	/** The window system's part: the view's surface comes into being. */
	private void surfaceCreated() {
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
		}
	}

	private PumaPlayer player() {
		// Null means the view has not opened a player yet, or has already released it.
		return ReflectionHelpers.getField(view, "mMediaPlayer");
	}

	@Test
	public void playDataBeforeTheSurfacePlaysOnceTheSurfaceIsCreated() throws Exception {
		view.setPlayData("202861101");
		// Without a surface, the play data alone must not open a player.
		assertNull(player());

		surfaceCreated();

		// Creating the surface prepares and starts playback in the same call: states 2, 4, then
		// 16.
		assertEquals(Arrays.asList("state 2", "state 4", "state 16"), events);
		assertTrue(view.isPlaying());
		JSONObject movie = new JSONObject(player().GetMovieJSON());
		assertEquals("202861101", movie.getJSONObject("movie").getString("tvid"));
		// Opening through the view also sends command 2011 with video_delay 0.
		assertEquals(0, movie.getJSONObject("commands").getJSONObject("2011").getInt("video_delay"));
	}

	@Test
	public void surfaceBeforePlayDataPlaysOnSetPlayDataAndNullOpensNothing() {
		surfaceCreated();
		// Null play data must open nothing, even with a surface ready.
		view.setPlayData(null);
		assertNull(player());

		view.setPlayData("202861101");

		assertEquals(PumaPlayer.class, player().getClass());
		assertEquals("state 16", events.get(events.size() - 1));
	}

	@Test
	public void transportFollowsTheEnginesClockAndSeeks() throws Exception {
		view.setPlayData("202861101");
		surfaceCreated();
		Thread.sleep(50);
		assertTrue(view.getCurrentPosition() > 0);
		// 600000 is the duration the engine reports for this tvid, which has no extend_info.
		assertEquals(600000, view.getDuration());

		view.pause();
		int paused = view.getCurrentPosition();
		Thread.sleep(20);
		assertEquals(paused, view.getCurrentPosition());
		assertFalse(view.isPlaying());

		events.clear();
		view.seekTo(30000);
		// The seek is reported in one call as waiting, then success, then done waiting, in that
		// order.
		assertEquals(Arrays.asList("waiting true", "seek 30000", "waiting false"), events);
		assertEquals(30000, view.getCurrentPosition());

		view.start();
		Thread.sleep(20);
		assertTrue(view.getCurrentPosition() > 30000);

		view.release();
		// After release the view reports state 128, stops playing, and falls back to a duration of
		// 0.
		assertEquals("state 128", events.get(events.size() - 1));
		assertFalse(view.isPlaying());
		assertEquals(0, view.getDuration());
	}

	@Test
	public void surfaceDestroyedReleasesThePlayer() {
		view.setPlayData("202861101");
		surfaceCreated();

		// Destroying the surface must release and drop the player.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(view.getHolder());
		}

		assertNull(player());
		assertEquals("state 128", events.get(events.size() - 1));
	}

	@Test
	public void videoViewSizeFitsOrCoversTheBoxAndReachesTheEngine() {
		FrameLayout parent = new FrameLayout(view.getContext());
		// The view needs a parent so it has LayoutParams for setVideoViewSize to change.
		parent.addView(view, new FrameLayout.LayoutParams(1, 1));
		view.setPlayData("202861101");
		surfaceCreated();

		view.setVideoViewSize(1080, 1080);
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Fit mode in a 1080x1080 box: a 16:9 picture gets height 1080*9/16 = 607.5, kept as 607.
		// The engine still receives the whole box through command 35, as the log line shows.
		assertEquals(Arrays.asList(1080, 607), Arrays.asList(lp.width, lp.height));
		assertEquals(0, player().GetVideoScale());
		assertTrue(PumaPlayer.GetIQiyiPlayerLog().contains("35 {\"x\":0,\"y\":0,\"width\":1080,\"height\":1080}"));

		view.setVideoViewSize(1080, 1080, true);
		// Cover mode: height 1080 gives width 1080*16/9 = 1920, and the engine's video scale
		// becomes 3.
		assertEquals(Arrays.asList(1920, 1080), Arrays.asList(lp.width, lp.height));
		assertEquals(3, player().GetVideoScale());
	}

	@Test
	public void fitAndCoverFollowTheBoxShape() {
		FrameLayout parent = new FrameLayout(view.getContext());
		parent.addView(view, new FrameLayout.LayoutParams(1, 1));
		ViewGroup.LayoutParams lp = view.getLayoutParams();

		view.setVideoViewSize(1920, 800);
		// With no movie playing, the 16:9 ratio still applies: the 1920x800 box is height-bound,
		// so the width is 800*16/9 = 1422.2, kept as 1422.
		assertEquals(Arrays.asList(1422, 800), Arrays.asList(lp.width, lp.height));
		view.setVideoViewSize(1920, 800, true);
		// Covering the same box is width-bound: 1920*9/16 = 1080.
		assertEquals(Arrays.asList(1920, 1080), Arrays.asList(lp.width, lp.height));
		view.setVideoViewSize(1080, 1080, false);
		assertEquals(Arrays.asList(1080, 607), Arrays.asList(lp.width, lp.height));
	}

	@Test
	public void engineErrorForAMovieWithNoIdReachesOnErrorAsRequestError() {
		surfaceCreated();

		// An empty tvid reaches the engine, which fails with state 64 and an error mapped to
		// REQUEST_ERROR.
		view.setPlayData("");

		assertTrue(events.contains("state 64"));
		assertTrue(events.contains("error REQUEST_ERROR"));
	}

	@Test
	public void errorCodesMapToTheirCategories() {
		// Codes run in the order of the expected list: 101 TIME_OUT, 102 REQUEST_ERROR, 103 and
		// 105 SERVER_DATA_ERROR, 104 PERMISSION_DENIED. 0 and 999 both fall to UNKNOW_ERROR.
		int[] codes = {101, 102, 103, 105, 104, 0, 999};
		for (int code : codes) {
			view.OnError(new QYPlayerError(code, 0, "", ""));
		}
		assertEquals(Arrays.asList("error TIME_OUT", "error REQUEST_ERROR", "error SERVER_DATA_ERROR",
				"error SERVER_DATA_ERROR", "error PERMISSION_DENIED", "error UNKNOW_ERROR", "error UNKNOW_ERROR"), events);
	}
}
