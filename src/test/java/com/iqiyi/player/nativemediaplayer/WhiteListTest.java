/*
 * Tests the whitelist library: CpuInfos facts against this machine's /proc files, the codec
 * whitelist fetched from a local WhitelistServer into WhiteList's static fields, and the TV
 * whitelist's choice of version, its cached answer and the canCreatePumaPlayer gate on the
 * PumaPlayer constructor. Each test starts its own server on a free port, and tearDown closes it.
 * The WhiteList and TVWhiteList fields are static, so tests that read them set up what they need
 * first.
 */
package com.iqiyi.player.nativemediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;

import com.iqiyi.player.qyplayer.CreatePumaPlayerException;
import com.iqiyi.player.qyplayer.PumaPlayer;
import com.iqiyi.player.qyplayer.QYPlayerParams;
import com.iqiyi.player.qyplayer.QYPlayerUtils;
import com.iqiyi.player.qyplayer.RecordingHandler;
import com.velreren.video.playcore.StartUpTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import whitelistserver.WhitelistServer;

@RunWith(RobolectricTestRunner.class)
public class WhiteListTest {
	/**
	 * The engine's whitelist library in the app's native folder; both fetches take its path.
	 */
	static final String LIB = StartUpTest.NATIVE_DIR + "/libiqiyi_media_player_whitelist.so";
	private WhitelistServer server;
	private String url;

	@Before
	public void setUp() throws Exception {
		StartUpTest.initAndWait();
		// Port 0 lets the system pick a free port, which port() reads back into url.
		server = new WhitelistServer(0);
		url = "http://127.0.0.1:" + server.port();
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Returns the callback's value, true when the fetch failed, so a successful fetch asserts
	 * false.
	 */
	private boolean whitelist(String interfaceUrl, String extra) throws Exception {
		// Init's own whitelist request must be done before this one starts.
		StartUpTest.awaitWhitelistRequest();
		CompletableFuture<Boolean> failed = new CompletableFuture<>();
		WhiteList.Get_Whitelist(LIB, interfaceUrl, extra, failed::complete);
		// The bound keeps a callback that never comes from hanging the test.
		return failed.get(30, TimeUnit.SECONDS);
	}

	private String tvWhitelist(int platform, File cacheDir) throws Exception {
		CompletableFuture<String> result = new CompletableFuture<>();
		// The cache folder goes in as JSON with a trailing slash; the callback gets the answer
		// text, which is empty when nothing is allowed.
		TVWhiteList.GetTVWhitelist(platform, LIB, "", new JSONObject().put("local_whitelist_file_dir", cacheDir + "/").toString(), result::complete);
		return result.get(60, TimeUnit.SECONDS);
	}

	/** The engine started for a TV platform whose whitelist has not allowed a player yet. */
	private static QYPlayerParams behindTheGate(int platform) {
		// The gate is closed before init, so the constructor must throw until a whitelist answer
		// opens it.
		TVWhiteList.canCreatePumaPlayer = false;
		QYPlayerParams params = new QYPlayerParams();
		params.platform = platform;
		PumaPlayer.InitializeIQiyiPlayer(params);
		assertThrows(CreatePumaPlayerException.class, PumaPlayer::new);
		return params;
	}

	/** The code's own test-server setting, pointed at the replacement; answers a cache folder. */
	private File testServerConfig() throws Exception {
		// The puma_config file in external storage sends the TV fetch to this test's server
		// through its whitelist_test_server line.
		File puma = new File(Environment.getExternalStorageDirectory(), "puma");
		puma.mkdirs();
		Files.write(new File(puma, "puma_config").toPath(), ("whitelist_test_server:" + url + "/kestrel/fetch?\n").getBytes());
		return Files.createTempDirectory("tvwhitelist").toFile();
	}

	@Test
	public void deviceFactsAnswerFromThisMachine() throws Exception {
		// The library must be loaded before the native CpuInfos calls resolve.
		System.load(LIB);
		String cpuinfo = new String(Files.readAllBytes(new File("/proc/cpuinfo").toPath()));
		String meminfo = new String(Files.readAllBytes(new File("/proc/meminfo").toPath()));
		// MemTotal in KB, taken out of meminfo with a regular expression.
		long memKb = Long.parseLong(meminfo.replaceAll("(?s).*MemTotal:\\s*(\\d+).*", "$1"));
		boolean neon = cpuinfo.matches("(?s).*(Features|flags)\\s*:[^\\n]*\\b(neon|asimd)\\b.*");

		// The first processor entry is at the start of the file with no newline before it, so the
		// pieces count the entries: 4 entries give 4 pieces.
		assertEquals(cpuinfo.split("\nprocessor\\s*:").length, CpuInfos.GetCpuCount());
		// RAM comes in thousands of KB, with a tolerance of one part in a hundred plus one:
		// 16,000,000 KB expects 16000 within 161.
		assertEquals(memKb / 1000, CpuInfos.GetRamSize(), memKb / 100000 + 1);
		assertEquals(neon, CpuInfos.ifSupprotNeon());
		// Bit 0 stands for the NEON check and bit 1 for the VFP check.
		assertEquals((neon ? 1 : 0) | (CpuInfos.ifSupprotVfp() ? 2 : 0), CpuInfos.GetCpuFeatures());
		assertEquals(cpuinfo.matches("(?s).*\nHardware\\s*:.*"), !CpuInfos.GetPlatform().isEmpty());
		assertFalse(CpuInfos.IsAML());
		assertEquals(QYPlayerUtils.IsMediacodecHEVCSupported(), CpuInfos.SupportH265());
		assertEquals(PumaPlayer.GetIQiyiPlayerVersion(), CpuInfos.GetIQiyiPlayerVersion());
		// Without a cpufreq file the frequency falls back to 1.
		if (!new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").exists()) {
			assertEquals(1f, CpuInfos.GetCpuFreq(), 0f);
		}
	}

	@Test
	public void codecWhitelistSetsTheCodecFieldsAndPumaPlayerPassesHevcOn() throws Exception {
		// The list holds only a vendor HEVC decoder, and the HEVC cache is reset so the probe sees
		// it.
		ShadowMediaCodecList.reset();
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.vendor.hevc.decoder")
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat("video/hevc", 1920, 1080))
						.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
		ReflectionHelpers.setStaticField(QYPlayerUtils.class, "mc_hevc_supported", -1);

		assertFalse(whitelist(url + "/api/codecconfig", "{\"ua\":\"x\"}"));

		assertEquals(4, WhiteList.codec_type);
		// The two halves share one int: 3 | 2 << 16 is 131075.
		assertEquals(3 | 2 << 16, WhiteList.codec_flag1);
		assertEquals(1, WhiteList.codec_flag2);
		assertEquals(1, WhiteList.hevc);
		assertEquals(1200, WhiteList.top_bitrate);
		assertEquals(200, WhiteList.bottom_bitrate);
		assertEquals(1, WhiteList.support_dolby_live);
		assertEquals(4, WhiteList.pano_codectype);
		assertEquals(0, WhiteList.return_code);
		assertEquals("1080p", new JSONObject(WhiteList.res_info).getString("max_resolution"));

		// A player opened after the fetch reports hevc_flag 1 in the engine info.
		new RecordingHandler().open(0);
		assertEquals(1, new JSONObject(PumaPlayer.GetIQiyiPlayerInfo(0)).getJSONObject("player_state").getInt("hevc_flag"));
	}

	@Test
	public void anUnknownDeviceOrAnUnreachableServerResetsTheFieldsAndFails() throws Exception {
		// An unknown model makes the fetch fail and resets the fields to 0, -1, -1 and 300.
		ShadowBuild.setModel("nobody");
		assertTrue(whitelist(url, "{\"ua\":\"nobody\"}"));
		assertEquals(Arrays.asList(0, -1, -1, 300),
				Arrays.asList(WhiteList.codec_type, WhiteList.return_code, WhiteList.pano_codectype, WhiteList.top_bitrate));

		// With the server gone the fetch fails as well.
		ShadowBuild.setModel("robolectric");
		server.close();
		assertTrue(whitelist(url, "{}"));
	}

	@Test
	public void tvWhitelistFiltersByVersionCachesTheAnswerAndGatesPlayerCreation() throws Exception {
		QYPlayerParams params = behindTheGate(3);

		File cacheDir = testServerConfig();

		// of the versions 0 (read as 3000), 3005 and 4000, engine 3.5 takes the newest it allows
		assertEquals("{\"SupportDolby\":true,\"SupportH265\":true,\"Support4K\":false,\"SupportLive\":true}", tvWhitelist(3, cacheDir));
		// GetResult keeps the whole chosen entry, including its version.
		assertEquals(3005, new JSONObject(TVWhiteList.GetResult()).getInt("version"));
		assertTrue(TVWhiteList.canCreatePumaPlayer);
		new PumaPlayer();
		// Initialised again after the gate opens, the engine's config_info equals the TV result.
		PumaPlayer.InitializeIQiyiPlayer(params);
		assertEquals(TVWhiteList.GetResult(), new JSONObject(PumaPlayer.GetIQiyiPlayerInfo(0)).getJSONObject("config_info").toString());

		// the server fails: the cached answer is read back
		File cache = new File(cacheDir, "whitelistfile.config");
		// The cache holds the server's reply with its "value" field.
		assertTrue(new String(Files.readAllBytes(cache.toPath())).contains("\"value\""));
		// The cache is rewritten with a version 3000 entry, and the server is closed next, so the
		// answer can only come from this file.
		Files.write(cache.toPath(), "{\"code\":\"A00000\",\"value\":\"{\\\"version\\\":3000,\\\"result\\\":{\\\"vod_h264_jisu_2k\\\":4,\\\"vod_dolby\\\":-1,\\\"vod_h265\\\":-1,\\\"vod_h264_4k_plus\\\":1,\\\"livenet_H264_jisu_2k\\\":-1}}\"}".getBytes());
		server.close();
		// The answer now follows the rewritten entries, not the server's earlier reply.
		assertEquals("{\"SupportDolby\":false,\"SupportH265\":false,\"Support4K\":true,\"SupportLive\":false}", tvWhitelist(3, cacheDir));
	}

	@Test
	public void tvAnswersFallBackToTheCpuDefaultAndRefuseNewerVersions() throws Exception {
		File cacheDir = testServerConfig();

		ShadowBuild.setModel("unlisted-box");
		// Platform 8 and a model the server does not list: the CPU default allows H265 only.
		assertEquals("{\"SupportDolby\":false,\"SupportH265\":true,\"Support4K\":false,\"SupportLive\":false}", tvWhitelist(8, cacheDir));
		ShadowBuild.setModel("old-box");
		// For this model no version is taken, so the answer and GetResult are both empty.
		assertEquals("", tvWhitelist(8, cacheDir));
		assertEquals("", TVWhiteList.GetResult());
	}

	@Test
	public void rk3288IsAllowedByItsLocalAnswer() throws Exception {
		// Platform 9 with the gate closed.
		behindTheGate(9);

		// Answered without any server config and with an empty cache folder, and the answer opens
		// the gate: the constructor now succeeds.
		assertEquals("{\"SupportVR\":true}", tvWhitelist(9, Files.createTempDirectory("tvwhitelist").toFile()));
		new PumaPlayer();
	}
}
