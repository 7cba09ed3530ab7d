/*
 * Holds the shared test setup and checks engine start-up. installedApp points the Robolectric
 * application's native library folder at the folder named by the native.dir system property, so
 * later loading finds the engine libraries there. The tests then run QiyiVideoView.init and check
 * three things: the parameters the engine received, read from GetIQiyiPlayerInfo; the folders
 * created on external storage; and log lines captured by ShadowLog. Other test classes call
 * installedApp, and they can call initAndWait when they need the whitelist request to finish
 * first.
 */
package com.velreren.video.playcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.iqiyi.player.nativemediaplayer.WhiteList;
import com.iqiyi.player.qyplayer.PumaPlayer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	/**
	 * new File(null) throws NullPointerException, so the class cannot load unless the native.dir
	 * property is set.
	 */
	public static final File NATIVE_DIR = new File(System.getProperty("native.dir"));

	/** The installer's part: the app's native library folder holds the engine's libraries. */
	public static Application installedApp() {
		Application app = RuntimeEnvironment.getApplication();
		// Every caller gets the same application object with this folder set, which the module
		// path checks below compare against.
		app.getApplicationInfo().nativeLibraryDir = NATIVE_DIR.getAbsolutePath();
		return app;
	}

	/** Starts the engine, then waits for the whitelist request that init starts to end. */
	public static void initAndWait() throws InterruptedException {
		QiyiVideoView.init(installedApp());
		awaitWhitelistRequest();
	}

	/** WhiteList drops a request made while the previous one's thread is still set. */
	public static void awaitWhitelistRequest() throws InterruptedException {
		// Polls every 10 ms with no time limit; a request thread that never finishes keeps the
		// caller waiting.
		while (ReflectionHelpers.getStaticField(WhiteList.class, "mThread") != null) {
			Thread.sleep(10);
		}
	}

	static JSONObject engineParams() throws Exception {
		return new JSONObject(PumaPlayer.GetIQiyiPlayerInfo(0)).getJSONObject("params");
	}

	@Test
	public void initLoadsTheEngineAndHandsItInitToolsParams() throws Exception {
		QiyiVideoView.init(installedApp());

		// The version must be three dot-separated numbers.
		assertTrue(PumaPlayer.GetIQiyiPlayerVersion().matches("\\d+\\.\\d+\\.\\d+"));
		JSONObject params = engineParams();
		String storage = Environment.getExternalStorageDirectory().toString();
		assertEquals(6, params.getInt("platform"));
		assertEquals("my-device_id", params.getString("device_id"));
		assertEquals(4194304, params.getInt("max_memory_size"));
		// Both root directories sit under external storage and end with a slash.
		assertEquals(storage + "/config_root_directory/", params.getString("config_root_directory"));
		assertEquals(storage + "/data_root_directory/", params.getString("data_root_directory"));
		// module_path_json is a JSON string inside the params, so it is parsed a second time.
		assertEquals(NATIVE_DIR + "/libiqiyi_media_player.so",
				new JSONObject(params.getString("module_path_json")).getString("libiqiyi_media_player.so"));
		assertTrue(new File(storage, "iqiyi_p2p/puma/adcache").isDirectory());
		assertTrue(new File(storage, "iqiyi_p2p/puma/config").isDirectory());
		assertTrue(new File(params.getString("data_root_directory")).isDirectory());
	}

	@Test
	public void aForceLoadMarkerOnSharedStorageLoadsNothingFromThere() throws Exception {
		// another app's marker and library in the shared storage folder
		File puma = new File(Environment.getExternalStorageDirectory(), "puma");
		// A three-byte library and a force_load marker are placed where another app could write
		// them.
		puma.mkdirs();
		Files.write(new File(puma, "libiqiyi_media_player.so").toPath(), new byte[] {1, 2, 3});
		new File(puma, "force_load").createNewFile();

		QiyiVideoView.init(installedApp());

		String loaded = ShadowLog.getLogsForTag("CLog").stream().map(log -> log.msg)
				.filter(msg -> msg.startsWith("loading puma list: ")).findFirst().get();
		JSONObject modules = new JSONObject(loaded.substring("loading puma list: ".length()));
		// The logged module list must still point at the app's own native folder, not at the
		// shared storage folder.
		assertEquals(NATIVE_DIR + "/libiqiyi_media_player.so", modules.getString("libiqiyi_media_player.so"));
	}

	@Test
	public void nullContextLogsAndInitializesNothing() {
		// A null context must stop init after logging, before any storage folder is created.
		QiyiVideoView.init(null);

		assertTrue(ShadowLog.getLogsForTag("InitTool").get(0).msg.contains("context is null"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "iqiyi_p2p").exists());
	}
}
