package com.velreren.video.playcore.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velreren.video.playcore.ErrorCode;
import com.velreren.video.playcore.IQYPlayerHandlerCallBack;
import com.velreren.video.playcore.QiyiVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import whitelistserver.WhitelistServer;

/**
 * An app's use of the library, run under Robolectric, which stands for the device (see README).
 * It plays a movie id through the engine stand-in and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {
	/**
	 * Every line carries the "example: " prefix, so the example's output can be picked out of the
	 * rest of the console.
	 */
	static void print(String line) {
		System.out.println("example: " + line);
	}

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the installer's part: the engine's libraries sit in the app's native library folder
		activity.getApplicationInfo().nativeLibraryDir = System.getProperty("native.dir");
		// the whitelist server that InitTool asks, replaced on this machine (stubs/hosts maps its name)
		try (WhitelistServer whitelist = new WhitelistServer(80)) {
			// Init has to run while the whitelist server is open; the try block closes it only
			// after the wait below.
			QiyiVideoView.init(activity.getApplicationContext());
			// Waits for a "finished" line under the "whitelist" tag, at most 500 × 10 ms = 5 s. On
			// timeout it goes on without an error, and the next line prints nothing.
			for (int i = 0; i < 500 && ShadowLog.getLogsForTag("whitelist").stream().noneMatch(l -> l.msg.contains("finished")); i++) {
				Thread.sleep(10);
			}
			ShadowLog.getLogsForTag("whitelist").stream().filter(l -> l.msg.contains("finished")).forEach(l -> print(l.msg));
		}

		FrameLayout layout = new FrameLayout(activity);
		QiyiVideoView view = new QiyiVideoView(activity);
		layout.addView(view, new FrameLayout.LayoutParams(640, 360));
		activity.setContentView(layout);
		view.setPlayerCallBack(new IQYPlayerHandlerCallBack() {
			public void OnPlayerStateChanged(int state) { print("state changed to 0x" + Integer.toHexString(state)); }
			public void OnSeekSuccess(long position) { print("seek success at " + position + " ms"); }
			public void OnWaiting(boolean waiting) { print("waiting " + waiting); }
			public void OnError(ErrorCode error) { print("error " + error); }
		});

		// The movie id is set before the surface exists; the callbacks below then bring the
		// surface into being.
		view.setPlayData("202861101");
		// the window system's part: the surface comes into being
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
		}
		print("playing " + view.isPlaying() + ", duration " + view.getDuration() + " ms");

		view.seekTo(120000);
		print("position after the seek " + view.getCurrentPosition() + " ms");
		view.pause();
		// Each sleep lets the clock run 200 ms, so the paused reading and the resumed reading can
		// be told apart.
		Thread.sleep(200);
		print("paused at " + view.getCurrentPosition() + " ms");
		view.start();
		Thread.sleep(200);
		print("resumed, now at " + view.getCurrentPosition() + " ms");

		view.setVideoViewSize(1080, 1080, true);
		ViewGroup.LayoutParams box = view.getLayoutParams();
		print("full screen box " + box.width + "x" + box.height);

		view.release();
		print("released, playing " + view.isPlaying());
	}
}
