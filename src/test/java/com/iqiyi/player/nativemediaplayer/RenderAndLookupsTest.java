/*
 * Checks that the frame-available listener raises GL2JNILib's redraw flag, that step clears it and
 * that after destroy a signal no longer raises it. It also checks that SubtitleLanguage and
 * SystemPlayerCmd map every value back to its own constant and fall back for values outside the
 * enum.
 */
package com.iqiyi.player.nativemediaplayer;

import static org.junit.Assert.assertEquals;

import com.iqiyi.player.nativemediaplayer.internal.ST_FrameAvailableListener;
import com.velreren.video.playcore.QiyiVideoView;
import com.velreren.video.playcore.StartUpTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderAndLookupsTest {
	@Test
	public void aSignalledFrameNeedsRedrawUntilTheNextStep() {
		// init must run first, so GL2JNILib can find the engine's native library.
		QiyiVideoView.init(StartUpTest.installedApp());
		ST_FrameAvailableListener listener = new ST_FrameAvailableListener(1);
		// Right after init no frame is waiting, so the flag reads 0.
		GL2JNILib.init(1280, 720);
		assertEquals(0, GL2JNILib.needRedraw());

		// as the SurfaceTexture would, when the decoder hands it a frame
		listener.onFrameAvailable(null);
		assertEquals(1, GL2JNILib.needRedraw());
		// One step draws the signalled frame and clears the flag.
		GL2JNILib.step();
		assertEquals(0, GL2JNILib.needRedraw());

		// After destroy the listener's signal is ignored.
		GL2JNILib.destroy();
		listener.onFrameAvailable(null);
		assertEquals(0, GL2JNILib.needRedraw());
	}

	@Test
	public void valueLookupsMapEachCodeAndFallBackForOthers() {
		for (SubtitleLanguage language : SubtitleLanguage.values()) {
			assertEquals(language, SubtitleLanguage.getObjectByValue(language.getValue()));
		}
		for (SystemPlayerCmd cmd : SystemPlayerCmd.values()) {
			assertEquals(cmd, SystemPlayerCmd.getObjectByValue(cmd.getValue()));
		}
		// 13 maps to no language and falls back to SL_Null; 12 is not a command and gives
		// SYS_Cmd_Unknown.
		assertEquals(SubtitleLanguage.SL_Null, SubtitleLanguage.getObjectByValue(13));
		assertEquals(SystemPlayerCmd.SYS_Cmd_Unknown, SystemPlayerCmd.getObjectByValue(12));
	}
}
