/*
 * Drives GalveraTrackInfo as a video track on Robolectric's MediaCodec, which hands back each
 * queued input as output. Output presentation times therefore show which frames the track let
 * through. The first test feeds byte buffers through getInputBuffer, queueInputBuffer and
 * resetInputIndex; the second uses a surface encoder, which needs createSurface and a current GL
 * context. Each test runs chooseCodecs before building the track so that the track finds the
 * registered encoder.
 */
package com.galvera.Galvera.encoding;

import static org.junit.Assert.*;

import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.opengl.EGL14;

import com.galvera.Galvera.communication.GalveraNativeBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodecList;

/** A video track on Robolectric's codec, which hands every queued frame back as it came. */
@RunWith(RobolectricTestRunner.class)
public class GalveraTrackInfoTest {

	/**
	 * Each frame is one byte; resetInputIndex follows every queue so the next frame takes a fresh
	 * input index.
	 */
	private static void queue(GalveraTrackInfo track, long timestamp) {
		track.getInputBuffer().put((byte) 1);
		track.queueInputBuffer(track.getInputIndex(), 0, 1, timestamp, 0);
		track.resetInputIndex();
	}

	@Test
	public void framesGoInOrderUntilEndOfStream() {
		ShadowMediaCodecList.addCodec(GalveraCodecInfoTest.codec("avc", true, "video/avc", CodecCapabilities.COLOR_FormatYUV420Planar));
		GalveraCodecInfo.chooseCodecs();
		GalveraTrackInfo track = new GalveraTrackInfo(null);
		// Initialisation, configuration and start, in this order, must each succeed.
		assertTrue(track.init(GalveraTrackInfo.TYPE_VIDEO) && track.configure() && track.start());
		// A frame no later than the last one is dropped.
		for (long timestamp : new long[] {1000, 5000, 3000, 5000, 8000}) {
			queue(track, timestamp);
		}
		assertTrue(track.signalEos());
		// Queued after end of stream, so it must not appear in the output.
		queue(track, 9000);

		// Expected output: 1000, 5000 and 8000 pass. 3000 is earlier than 5000 and the second 5000
		// is equal to it, so both are dropped. 108000 is the end-of-stream buffer.
		List<Long> out = new ArrayList<>();
		MediaCodec codec = track.getEncoder();
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// Drains until the codec has nothing left; negative indices other than try-again are
		// skipped.
		for (int index; (index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
			if (index >= 0) {
				out.add(info.presentationTimeUs);
				codec.releaseOutputBuffer(index, false);
			}
		}
		// End of stream is stamped 100 ms after the last frame; nothing follows it.
		assertEquals(Arrays.asList(1000L, 5000L, 8000L, 108000L), out);
		// The last buffer drained carries the end-of-stream flag.
		assertEquals(MediaCodec.BUFFER_FLAG_END_OF_STREAM, info.flags);
		// The first timestamp is the first accepted frame's, not the end-of-stream stamp.
		assertEquals(1000, track.getFirstTimestamp());
		track.stop();
		track.release();
	}

	@Test
	public void surfaceFramesNeedTheGlContextsInputSurface() {
		ShadowMediaCodecList.addCodec(GalveraCodecInfoTest.codec("avc", true, "video/avc", CodecCapabilities.COLOR_FormatSurface));
		GalveraCodecInfo.chooseCodecs();
		GalveraTrackInfo track = new GalveraTrackInfo(null);
		assertTrue(track.init(GalveraTrackInfo.TYPE_VIDEO) && track.configure());
		// Configuring a surface encoder tells the engine through the bridge that it may render to
		// a surface.
		assertTrue(GalveraNativeBridge.getBoolean("ready-for-surface", false));
		track.queueInputBuffer(0, 0, 0, 1000, 0);
		// Before start, a queued frame is ignored, and the last timestamp keeps its initial -1.
		assertEquals(-1, track.getLastTimestamp());

		// The input surface is created before start.
		assertTrue(track.createSurface() && track.start());
		// The input surface is registered under the EGL context current on this thread.
		assertNotNull(InputSurface.getInstance(EGL14.eglGetCurrentContext()));
		assertNotNull(track.getInputBuffer());
		// In surface mode only the timestamp matters, so index and size are zero.
		track.queueInputBuffer(0, 0, 0, 2000, 0);
		track.queueInputBuffer(0, 0, 0, 1500, 0);
		// 1500 is earlier than 2000, so the last timestamp stays 2000.
		assertEquals(2000, track.getLastTimestamp());
		assertTrue(track.signalEos() && track.getEosSignaled());
		track.release();
	}
}
