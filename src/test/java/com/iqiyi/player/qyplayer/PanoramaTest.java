/*
 * Checks panoramic head tracking from start to finish. A movie whose extend_info has pano_type 2
 * should start the Sensor singleton, and each sample's transposed head view should reach the
 * engine as command 2003, which the tests read back through GetMovieJSON. Tests that play a movie
 * wait on the real clock with Thread.sleep, so their numbers rest on HeadTracker turning at 90
 * degrees per second from startTracking. The last three tests call Sensor and SensorData directly,
 * with no player, to pin down the listener set and the matrix transpose.
 */
package com.iqiyi.player.qyplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.iqiyi.player.nativemediaplayer.sensor.ISensorDataListener;
import com.iqiyi.player.nativemediaplayer.sensor.Sensor;
import com.iqiyi.player.nativemediaplayer.sensor.SensorData;
import com.velreren.video.playcore.QiyiVideoView;
import com.velreren.video.playcore.StartUpTest;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanoramaTest {
	private PumaPlayer player;

	@Before
	public void setUp() throws Exception {
		QiyiVideoView.init(StartUpTest.installedApp());
		// Each test opens its own player with codec type 0 through the shared recording handler.
		player = new RecordingHandler().open(0);
	}

	private void play(String extendInfo) {
		QYPlayerMovieParams movie = new QYPlayerMovieParams();
		movie.tvid = "4004";
		movie.extend_info = extendInfo;
		player.PrepareMovie(movie);
		player.Start();
	}

	/** The head view that reached the engine as command 2003, or null. */
	private JSONArray headView() throws Exception {
		// optJSONObject gives null when no 2003 command was ever sent, and the flat-movie test
		// relies on that; once the command exists, getJSONArray requires a head_view array in it.
		JSONObject head = new JSONObject(player.GetMovieJSON()).getJSONObject("commands").optJSONObject("2003");
		return head == null ? null : head.getJSONArray("head_view");
	}

	@Test
	public void aPanoramicMovieFeedsTheTransposedHeadViewUntilItCompletes() throws Exception {
		play("{\"pano_type\":2,\"duration\":400}");
		// The two reads are 100 ms apart, and the head turns in between, so the two matrices must
		// differ.
		Thread.sleep(150);
		JSONArray first = headView();
		Thread.sleep(100);
		JSONArray later = headView();

		assertNotEquals(first.toString(), later.toString());
		// the tracker turns the head about the vertical axis; transposed, row 0 ends in +sin
		assertTrue(later.getDouble(2) > 0);
		assertEquals(-later.getDouble(2), later.getDouble(8), 1e-6);

		// About 500 ms have now passed against a 400 ms duration, so the movie has ended in state
		// 0x20 and tracking must stop, leaving every later head view unchanged.
		Thread.sleep(250);
		assertEquals(0x20, player.GetState());
		Thread.sleep(50);
		String stopped = headView().toString();
		Thread.sleep(50);
		assertEquals(stopped, headView().toString());
		player.Release();
	}

	@Test
	public void resetFacesTheHeadForwardAgain() throws Exception {
		play("{\"pano_type\":2}");
		// After 300 ms the angle is about 27 degrees and cos is about 0.89, below the 0.95 bound.
		Thread.sleep(300);
		assertTrue(headView().getDouble(0) < 0.95);

		Sensor.getInstance().reset();
		// 40 ms after the reset the angle is about 3.6 degrees and cos is about 0.998, above 0.99.
		Thread.sleep(40);
		assertTrue(headView().getDouble(0) > 0.99);
		player.Release();
	}

	@Test
	public void aFlatMovieStartsNoTracking() throws Exception {
		play("{\"pano_type\":1}");
		Thread.sleep(50);
		assertEquals(null, headView());
		player.Release();
	}

	@Test
	public void transposeSwapsRowsAndColumns() {
		SensorData data = new SensorData();
		for (int i = 0; i < 16; i++) {
			data.headView[i] = i;
		}
		// The element at row r, column c moves from index 4r+c to index 4c+r; for example, the
		// value 1 at index 1 lands at index 4.
		data.transpose();
		assertArrayEquals(new float[] {0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15}, data.headView, 0f);
	}

	@Test
	public void aListenerIsAddedOnceAndTrackingStopsWhenTheLastOneLeaves() throws Exception {
		Sensor sensor = Sensor.getInstance();
		AtomicInteger first = new AtomicInteger(), second = new AtomicInteger();
		ISensorDataListener one = data -> first.incrementAndGet();
		ISensorDataListener two = data -> second.incrementAndGet();
		sensor.startListen(one);
		// A second start with the same listener must not register it twice.
		sensor.startListen(one);
		sensor.startListen(two);
		Thread.sleep(100);
		// both hear every sample: one was not added twice
		assertEquals(second.get(), first.get(), 1);

		// Removing one of two listeners must leave tracking running for the other.
		sensor.stopListen(one);
		int heard = second.get();
		Thread.sleep(50);
		assertTrue(second.get() > heard);

		sensor.stopListen(two);
		// The 30 ms pause lets a sample already in progress finish before the baseline is taken;
		// after that no count may rise.
		Thread.sleep(30);
		heard = second.get();
		Thread.sleep(50);
		assertEquals(heard, second.get());
	}

	@Test
	public void aListenerThatStopsAnotherDuringASampleKeepsHearing() throws Exception {
		Sensor sensor = Sensor.getInstance();
		AtomicInteger heard = new AtomicInteger();
		ISensorDataListener two = data -> { };
		ISensorDataListener one = data -> {
			heard.incrementAndGet();
			// This listener removes another listener while a sample is being delivered. It must
			// still be called on later samples, more than three times in 100 ms.
			sensor.stopListen(two);
		};
		sensor.startListen(one);
		sensor.startListen(two);
		Thread.sleep(100);
		sensor.stopListen(one);
		assertTrue(heard.get() > 3);
	}
}
