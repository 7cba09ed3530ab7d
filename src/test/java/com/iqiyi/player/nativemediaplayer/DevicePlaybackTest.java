/*
 * Checks the playback paths a PumaPlayer can take on a Robolectric device: the number given to
 * RecordingHandler.open picks it, with 1 and 6 reaching the system MediaPlayer and 4 and 5 going
 * through MediaCodecPlayer, plus the hardware probes in QYPlayerUtils. Each test first builds the
 * device side: MediaInfo registered for a temp file, entries in the codec list, or a decoder that
 * records its input. It then drives the player and checks the strings in handler.events, the
 * shadow player's state or counts of log lines. setUp waits for init and resets the codec list, so
 * every test adds the codecs it needs.
 */
package com.iqiyi.player.nativemediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.view.Surface;

import com.iqiyi.player.qyplayer.PumaPlayer;
import com.iqiyi.player.qyplayer.QYPlayerMovieParams;
import com.iqiyi.player.qyplayer.QYPlayerUtils;
import com.iqiyi.player.qyplayer.RecordingHandler;
import com.velreren.video.playcore.StartUpTest;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DevicePlaybackTest {
	/**
	 * Samples for the test streams, each behind a start code: SPS and PPS use the 4-byte form, IDR
	 * and P1 the 3-byte form.
	 */
	private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e, (byte) 0x95, (byte) 0xa8};
	private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
	private static final byte[] IDR = {0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21};
	private static final byte[] P1 = {0, 0, 1, 0x41, (byte) 0x9a, 0x02};
	/**
	 * Opens the players and records each callback as a string, in arrival order, in its events
	 * list.
	 */
	private final RecordingHandler handler = new RecordingHandler();
	/**
	 * Every sample the recording decoder's process received, in order; tests compare its entries
	 * and count them.
	 */
	private final List<byte[]> decoded = new ArrayList<>();
	/**
	 * The csd-0 and csd-1 buffers, in that order, as ConfigureMediaCodec handed them to the
	 * decoder.
	 */
	private final List<byte[]> config = new ArrayList<>();
	/**
	 * The shadow of the MediaPlayer created last, so volume and state can be read after PumaPlayer
	 * builds its own player.
	 */
	private ShadowMediaPlayer mediaPlayer;

	@Before
	public void setUp() throws Exception {
		// Init must be finished before any test opens a player.
		StartUpTest.initAndWait();
		// the codec list as the device has it, read anew (init's whitelist request read it already)
		ShadowMediaCodecList.reset();
		// The listener runs for every MediaPlayer created, so mediaPlayer ends up pointing at the
		// newest one.
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> mediaPlayer = shadow);
	}

	/**
	 * Only the filename is set, which is all the file-based paths in these tests read.
	 */
	private static QYPlayerMovieParams movie(File file) {
		QYPlayerMovieParams movie = new QYPlayerMovieParams();
		movie.filename = file.getPath();
		return movie;
	}

	/**
	 * Moves the main looper's clock forward by ms and runs what falls due, including the shadow
	 * player's scheduled prepare, completion and error events.
	 */
	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** As the device would: a movie file that MediaPlayer can play. */
	private static File registeredMovie(ShadowMediaPlayer.MediaInfo info) throws Exception {
		// The file stays empty; MediaPlayer plays it only because the MediaInfo below is
		// registered under its path.
		File file = File.createTempFile("movie", ".mp4");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), info);
		return file;
	}

	/** As the device would: a hardware AVC decoder that records what it is given. */
	private void registerAvcDecoder(int inputBufferSize) {
		// The decoder must also be in the codec list, where createByCodecName finds it by mime.
		addCodec("c2.vendor.avc.decoder", "video/avc", 0x800);
		// inputBufferSize is the capacity of each input buffer; mediaCodecPlayerSampleRules passes
		// 8 so that larger samples are refused.
		ShadowMediaCodec.addDecoder("c2.vendor.avc.decoder", new ShadowMediaCodec.CodecConfig(inputBufferSize, 1024,
				new ShadowMediaCodec.CodecConfig.Codec() {
					public void process(ByteBuffer in, ByteBuffer out) {
						// Copies the queued bytes, records them and echoes them to the output, so
						// dequeueOutputBuffer has a frame to hand back for every sample.
						byte[] sample = new byte[in.remaining()];
						in.get(sample);
						decoded.add(sample);
						out.put(sample);
					}

					public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
						// If ConfigureMediaCodec set only one of the two keys, getByteBuffer would
						// give null and the test would fail here.
						for (String csd : new String[] {"csd-0", "csd-1"}) {
							ByteBuffer buffer = format.getByteBuffer(csd);
							byte[] bytes = new byte[buffer.remaining()];
							buffer.get(bytes);
							config.add(bytes);
						}
					}
				}));
	}

	/** A MediaCodecPlayer on that decoder, configured with the SPS and PPS (flag as ConfigureMediaCodec takes it) and started. */
	private MediaCodecPlayer startedAvcDecoder(int inputBufferSize, int flag) {
		registerAvcDecoder(inputBufferSize);
		MediaCodecPlayer codec = new MediaCodecPlayer();
		// The decoder is looked up by mime, not by its registered name.
		assertTrue(codec.createByCodecName("video/avc"));
		byte[] ps = concat(SPS, PPS);
		// The SPS length, given next to the combined buffer, is where the codec splits it into
		// csd-0 and csd-1, as codecType4 checks.
		assertTrue(codec.ConfigureMediaCodec(64, 64, ps, ps.length, SPS.length, flag, null));
		assertTrue(codec.start());
		return codec;
	}

	/**
	 * Builds a codec entry with a single profile-level pair, profile 1 at the given level; video
	 * formats get 1920x1080 and a flexible YUV colour format, audio formats 48000 Hz stereo.
	 */
	private static void addCodec(String name, String mime, int level) {
		CodecProfileLevel profileLevel = new CodecProfileLevel();
		profileLevel.profile = 1;
		profileLevel.level = level;
		MediaFormat format = mime.startsWith("video") ? MediaFormat.createVideoFormat(mime, 1920, 1080) : MediaFormat.createAudioFormat(mime, 48000, 2);
		MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
				.setMediaFormat(format).setProfileLevels(new CodecProfileLevel[] {profileLevel});
		if (mime.startsWith("video")) capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build());
	}

	/**
	 * ShadowLog keeps every line of the test, so these counts add up over the whole test, not from
	 * the last call.
	 */
	private static int logged(String tag, String text) {
		return (int) ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text)).count();
	}

	@Test
	public void codecType1PlaysAFileThroughSystemPlayer() throws Exception {
		// Path 1 plays the file through the system MediaPlayer.
		PumaPlayer player = handler.open(1);
		player.PrepareMovie(movie(registeredMovie(new ShadowMediaPlayer.MediaInfo(5000, 100))));
		player.Start();
		// 150 ms covers the prepare delay in the MediaInfo and the start that follows it.
		idle(150);
		assertEquals(Arrays.asList("OnPlayerStateChanged 2", "OnPlayerStateChanged 4", "OnPrepared",
				"OnPlayerStateChanged 16", "OnStart"), handler.events);
		assertEquals(5000, player.GetDuration());

		// About 1000 ms of playback has passed by now; the range allows for the time spent
		// preparing inside the first 150 ms.
		idle(1000);
		long playing = player.GetTime();
		assertTrue(playing >= 900 && playing <= 1100);
		// While paused the clock runs on but the position must not move.
		player.Pause();
		idle(500);
		assertEquals(playing, player.GetTime());
		player.Resume();
		// Volumes are given in percent: 50 and 20 reach MediaPlayer as 0.5 and 0.2.
		player.SetVolume(50, 20);
		assertEquals(Arrays.asList(0.5f, 0.2f), Arrays.asList(mediaPlayer.getLeftVolume(), mediaPlayer.getRightVolume()));

		// Cleared so that only the events of the seek are compared.
		handler.events.clear();
		player.SeekTo(3000);
		idle(10);
		// A seek reports waiting, then success at the target, then the end of waiting.
		assertEquals(Arrays.asList("OnWaiting true", "OnSeekSuccess 3000", "OnWaiting false"), handler.events);
		// 3000 plus 2500 ms runs past the 5000 ms duration, after which GetState reads 0x20.
		idle(2500);
		assertEquals(0x20, player.GetState());
		player.Stop();
		// Stop takes the system player all the way to END, not just to stopped.
		assertEquals(ShadowMediaPlayer.State.END, mediaPlayer.getState());
		player.Release();
	}

	@Test
	public void aSystemPlayerErrorReachesOnError() throws Exception {
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
		// At 200 ms the shadow player raises MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO, which
		// arrives as OnError 1 -1004.
		info.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		PumaPlayer player = handler.open(6);
		player.PrepareMovie(movie(registeredMovie(info)));
		player.Start();
		idle(300);
		assertTrue(handler.events.contains("OnError 1 -1004"));
		assertEquals(0x40, player.GetState());
		player.Release();

		// as the device would: a file that isn't there can't be set as the data source
		ShadowMediaPlayer.addException(DataSource.toDataSource("/no/such/movie.mp4"), new IOException("no such file"));
		handler.events.clear();
		player = handler.open(1);
		player.PrepareMovie(movie(new File("/no/such/movie.mp4")));
		player.Start();
		idle(10);
		assertTrue(handler.events.contains("OnError 1 0"));
		assertEquals(0x40, player.GetState());
		player.Release();
	}

	@Test
	public void systemPlayerIgnoresCallsInTheWrongStateAndDropsLateCallbacks() throws Exception {
		PumaPlayer player = handler.open(1);
		SystemPlayer system = new SystemPlayer();
		system.OnSetHandler(player.GetNativePlayerID());
		// With no data source set, these calls do nothing and both getters answer -1.
		system.OnPause();
		system.OnResume();
		system.OnSeekTo(10);
		system.OnSetVolume(1, 1);
		assertEquals(-1, system.OnCurrentPosition());
		assertEquals(-1, system.OnGetDuration());

		system.OnSetDataSource(registeredMovie(new ShadowMediaPlayer.MediaInfo(5000, 0)).getPath());
		system.OnStart();
		// 701, the platform's buffering-start code, becomes OnWaiting true.
		system.onInfo(null, 701, 0);
		// Only the first error is passed on, followed by state 64; the second error and every
		// callback after OnStop add nothing.
		system.onError(null, 1, 2);
		system.onError(null, 1, 3);
		system.OnStop();
		system.onCompletion(null);
		system.onSeekComplete(null);
		system.onPrepared(null);
		assertEquals(Arrays.asList("OnWaiting true", "OnError 1 2", "OnPlayerStateChanged 64"), handler.events);
	}

	@Test
	public void codecType4DecodesTheH264FileThroughMediaCodecPlayer() throws Exception {
		registerAvcDecoder(1024);
		File stream = File.createTempFile("movie", ".h264");
		// The stream holds the parameter sets followed by three frames: IDR, P1, IDR.
		Files.write(stream.toPath(), concat(SPS, PPS, IDR, P1, IDR));
		PumaPlayer player = handler.open(4);
		// The surface is set before PrepareMovie, as the decoder path renders to it.
		player.SetSurface(new Surface(new SurfaceTexture(0)));
		player.PrepareMovie(movie(stream));
		player.Start();

		assertArrayEquals(SPS, config.get(0));
		assertArrayEquals(PPS, config.get(1));
		// the 3-byte start code becomes a 4-byte one
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21}, decoded.get(0));
		// While a window is set, no output is dropped.
		assertEquals(0, logged("MediaCodecPlayer", "releaseOutputBuffer drop"));

		// With no window, output buffers are released with the drop flag instead of being
		// rendered.
		player.SetWindow(null);
		Thread.sleep(130);
		player.GetTime();
		// Four samples have reached the decoder within the 130 ms wait.
		assertEquals(4, decoded.size());
		assertTrue(logged("MediaCodecPlayer", "releaseOutputBuffer drop") >= 2);

		// A seek to 0 flushes the codec once and feeds the first frame again, so the newest
		// decoded sample equals the first.
		player.SeekTo(0);
		assertEquals(1, logged("MediaCodecPlayer", "flush"));
		assertArrayEquals(decoded.get(0), decoded.get(decoded.size() - 1));
		player.Stop();
		// Stop closes the codec exactly once.
		assertEquals(1, logged("MediaCodecPlayer", "Close"));
		player.Release();
	}

	@Test
	public void withNoAvcDecoderTheAppHearsOpenCodecFailed() throws Exception {
		File stream = File.createTempFile("movie", ".h264");
		Files.write(stream.toPath(), concat(SPS, PPS, IDR));
		// No AVC decoder is registered, so opening one fails and the app gets callback 11 with the
		// mime it wanted.
		PumaPlayer player = handler.open(5);
		player.PrepareMovie(movie(stream));
		player.Start();
		assertTrue(handler.events.contains("OnQYPlayerCallback 11 {\"mime\":\"video/avc\"}"));
		player.Release();
	}

	@Test
	public void mediaCodecPlayerSampleRules() {
		// An 8-byte input buffer with flag 2, the header flag that makes the codec skip the first
		// 4 bytes of each sample.
		MediaCodecPlayer codec = startedAvcDecoder(8, 2);

		// with the header flag the first 4 bytes are not queued
		assertTrue(codec.dequeueInputBuffer(new byte[] {9, 9, 9, 9, 0x41, 1, 2}, 7, 0));
		assertArrayEquals(new byte[] {0x41, 1, 2}, decoded.get(0));
		// too large for the 8-byte input buffer, which goes back to the codec each time
		for (int i = 0; i < 20; i++) {
			assertFalse(codec.dequeueInputBuffer(new byte[13], 13, 40));
			codec.dequeueOutputBuffer();
			codec.releaseOutputBuffer(true);
		}
		// addSample answers -1 for the same oversized sample; the empty samples logged nothing,
		// since the total stays at 20 from each loop, 40 in all.
		for (int i = 0; i < 20; i++) {
			assertEquals(-1, codec.addSample(new byte[13], 13, 40, 1));
			codec.addSample(new byte[0], 0, 0, 1);
		}
		assertEquals(40, logged("MediaCodecPlayer", "cannot hold 9 bytes"));
		// a frame whose fifth byte is 0x18 does not end the stream, and a short one is queued whole
		codec.addSample(new byte[] {9, 9, 9, 9, 0x18, 1, 2}, 7, 120, 1);
		assertArrayEquals(new byte[] {0x18, 1, 2}, decoded.get(decoded.size() - 1));
		codec.addSample(new byte[] {0, 0, 1, 0x41}, 4, 160, 1);
		assertArrayEquals(new byte[] {0x41}, decoded.get(decoded.size() - 1));
		// the end-of-stream sample queues no data
		assertTrue(codec.dequeueInputBuffer(new byte[] {0, 0, 0, 1, 0x18, 0x02, 0, 0, 0, 0}, 10, 80));
		// Logged exactly once, for the one end-of-stream sample.
		assertEquals(1, logged("MediaCodecPlayer", "BUFFER_FLAG_END_OF_STREAM"));
		assertTrue(codec.Close());
	}

	@Test
	public void onTheFlaggedDeviceAFrameTimeThatJumpsIsCorrectedButNoFrameIsMadeUp() {
		// The model and maker are set before the codec is created, so the device-specific handling
		// is active from the start.
		ShadowBuild.setModel("HUAWEI P6-T00");
		ShadowBuild.setManufacturer("HUAWEI");
		MediaCodecPlayer codec = startedAvcDecoder(64, 0);
		// Frame times 1000 and 3000: a 2000 ms jump between two frames.
		assertTrue(codec.dequeueInputBuffer(P1, P1.length, 1000));
		assertTrue(codec.dequeueInputBuffer(P1, P1.length, 3000));

		List<Integer> times = new ArrayList<>();
		// Each frame is released before the next dequeue; the fourth call shows that no extra
		// frame was invented.
		for (int i = 0; i < 4; i++) {
			times.add(codec.dequeueOutputBuffer());
			codec.releaseOutputBuffer(true);
		}
		// the format change, both frames (the second one's jump corrected), then nothing ready
		assertEquals(Arrays.asList(-1, 1000, 1000, -1), times);
		assertTrue(codec.Close());
	}

	@Test
	public void probesCountHardwareCodecsAndEffectsByTheirLevels() {
		// These cached probe results are set back to -1 so every probe works again from the codec
		// list built below.
		for (String cache : new String[] {"ddp_supported", "mc_supported", "mc_1080p_supported", "mc_4k_supported", "mc_hevc_supported"}) {
			ReflectionHelpers.setStaticField(QYPlayerUtils.class, cache, -1);
		}
		// Two software decoders, a vendor AVC decoder at level 0x800 and a vendor audio decoder.
		addCodec("OMX.google.h264.decoder", "video/avc", 0x10000);
		addCodec("OMX.google.hevc.decoder", "video/hevc", 0x10000);
		addCodec("c2.vendor.avc.decoder", "video/avc", 0x800);
		addCodec("c2.vendor.eac3.decoder", "audio/eac3", 0);
		// False first, then true once the effect is added with no reset between, so this probe
		// reads the effect list on every call.
		assertFalse(QYPlayerUtils.IsDolbyAudioPostprocessingSupported());
		AudioEffect.Descriptor dolby = new AudioEffect.Descriptor(UUID.randomUUID().toString(), UUID.randomUUID().toString(), "", "DAP", "Dolby Laboratories");
		ShadowAudioEffect.addEffect(dolby);

		assertTrue(QYPlayerUtils.IsDolbyAudioPostprocessingSupported());
		assertTrue(QYPlayerUtils.IsDolbySupported());
		assertTrue(QYPlayerUtils.IsMediacodecSupported());
		assertTrue(QYPlayerUtils.IsMediacodec1080PSupported());
		// No 4K and no HEVC: the only HEVC decoder is a software one, and the vendor AVC level is
		// too low for 4K.
		assertFalse(QYPlayerUtils.IsMediacodec4kSupported());
		assertFalse(QYPlayerUtils.IsMediacodecHEVCSupported());
		// The software OMX.google entries are left out; each entry shows name, mime and its
		// profile and level, the level in hex (0x800 prints as 800).
		assertEquals(Arrays.asList("c2.vendor.avc.decoder[video/avc levels:<Profile:1 Level:800>]",
				"c2.vendor.eac3.decoder[audio/eac3 levels:<Profile:1 Level:0>]"), QYPlayerUtils.GetMediacodecList());
	}

	/**
	 * Joins the parts in order, into one array sized to their total length.
	 */
	private static byte[] concat(byte[]... parts) {
		int length = 0;
		for (byte[] part : parts) length += part.length;
		ByteBuffer all = ByteBuffer.allocate(length);
		for (byte[] part : parts) all.put(part);
		return all.array();
	}
}
