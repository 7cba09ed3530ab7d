/*
 * Runs MediaOperation for cutting a GIF and taking a snapshot and checks what its handler
 * receives. start returns before the result comes in, so the tests wait on a latch released by the
 * first OnError or OnComplete. The events list is thread-safe because handler calls can come while
 * the test reads it. The last test calls the bridge directly to show dispatch by handler id.
 */
package com.iqiyi.player.playerutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.velreren.video.playcore.QiyiVideoView;
import com.velreren.video.playcore.StartUpTest;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaOperationTest {
	private final List<String> events = new CopyOnWriteArrayList<>();
	/**
	 * One count: released by the first OnError or OnComplete, never by progress.
	 */
	private final CountDownLatch done = new CountDownLatch(1);
	private final IMediaOperationHandler handler = new IMediaOperationHandler() {
		public void OnError(String result) { events.add("error " + result); done.countDown(); }
		public void OnProgress(float progress) { events.add("progress " + progress); }
		public void OnComplete(String result) { events.add("complete " + result); done.countDown(); }
	};

	@Before
	public void setUp() {
		QiyiVideoView.init(StartUpTest.installedApp());
	}

	@Test
	public void cutGifReportsProgressThenItsResult() throws Exception {
		// A 2000 ms span, 1000 to 3000, reports progress in quarters and completes with 20 frames.
		new MediaOperation(MediaOperationType.MEDIA_OP_CUT_GIF).start(handler, "{\"start_time\":1000,\"end_time\":3000}");
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("progress 0.25", "progress 0.5", "progress 0.75", "progress 1.0",
				"complete {\"type\":\"gif\",\"start_time\":1000,\"end_time\":3000,\"frames\":20}"), events);
	}

	@Test
	public void snapshotBuildsItsFrameAsABitmap() throws Exception {
		new MediaOperation(MediaOperationType.MEDIA_OP_SNAPSHOT).start(handler, "{\"width\":32,\"height\":18}");
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// Only the last event is checked, as the number of progress events before it is not fixed.
		assertEquals("complete {\"type\":\"snapshot\",\"width\":32,\"height\":18}", events.get(events.size() - 1));
	}

	@Test
	public void paramsThatAreNotAJsonObjectOrLackWhatTheTypeNeedsEndInOnError() throws Exception {
		// A JSON array, a start after its end, and a snapshot without a height each end in
		// OnError.
		new MediaOperation(MediaOperationType.MEDIA_OP_CUT_GIF).start(handler, "[1,2]");
		new MediaOperation(MediaOperationType.MEDIA_OP_CUT_GIF).start(handler, "{\"start_time\":3000,\"end_time\":1000}");
		new MediaOperation(MediaOperationType.MEDIA_OP_SNAPSHOT).start(handler, "{\"width\":32}");
		// The list is read without waiting on the latch, so these errors must already have been
		// delivered when start returns.
		assertEquals(Arrays.asList("error {\"reason\":\"params are not a JSON object\"}",
				"error {\"reason\":\"needs start_time and end_time\"}", "error {\"reason\":\"needs width and height\"}"), events);
	}

	@Test
	public void stopCancelsARunningOperation() throws Exception {
		MediaOperation operation = new MediaOperation(MediaOperationType.MEDIA_OP_CUT_GIF);
		operation.start(handler, "{\"start_time\":0,\"end_time\":1000}");
		// Stopped right after starting, so no completion arrives within 300 ms and fewer than all
		// four progress steps are reported.
		operation.stop();
		assertFalse(done.await(300, TimeUnit.MILLISECONDS));
		assertTrue(events.size() < 4);
	}

	@Test
	public void aNullHandlerOrParamsThrowsBeforeAnyNativeCall() {
		MediaOperation operation = new MediaOperation(MediaOperationType.MEDIA_OP_CUT_GIF);
		// A null handler or null params throw from start and report nothing to the handler.
		assertThrows(Exception.class, () -> operation.start(null, "{}"));
		assertThrows(Exception.class, () -> operation.start(handler, null));
		assertEquals(0, events.size());
	}

	@Test
	public void theBridgeDispatchesByHandlerId() {
		MediaOperationHandlerBridge bridge = new MediaOperationHandlerBridge(handler);
		// floatToObject wraps the float in the form that OnNativeCallback takes for progress.
		bridge.OnNativeCallback(MediaOperationHandlerID.OnProgress, MediaOperationHandlerBridge.floatToObject(0.5f));
		bridge.OnNativeCallback(MediaOperationHandlerID.OnError, "e");
		bridge.OnNativeCallback(MediaOperationHandlerID.OnComplete, "r");
		// An id the bridge does not know is ignored, with no exception.
		bridge.OnNativeCallback(7, "ignored");
		assertEquals(Arrays.asList("progress 0.5", "error e", "complete r"), events);
	}
}
