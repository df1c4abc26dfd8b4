package com.galvera.Galvera.encoding;

import static org.junit.Assert.*;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GalveraMuxer driving the platform MediaMuxer (Robolectric's writes the samples' bytes). */
@RunWith(RobolectricTestRunner.class)
public class GalveraMuxerTest {

	@Test
	public void thePlatformMuxerWritesSamplesIntoTheFile() throws Exception {
		String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4").getPath();
		// The bundled muxer is not shipped, so asking for it finds none.
		assertFalse(new GalveraMuxer(path).prepareMuxer(true));

		GalveraMuxer muxer = new GalveraMuxer(path);
		assertTrue(muxer.prepareMuxer(false));
		// A muxer that never started refuses to stop.
		GalveraMuxer idle = new GalveraMuxer(path + ".idle");
		assertTrue(idle.prepareMuxer(false));
		assertFalse(idle.stop());
		int track = muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 320, 240));
		muxer.start();
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// The arguments are offset, size, timestamp and flags. The first sample is all of "abc",
		// marked as a key frame.
		info.set(0, 3, 1000, MediaCodec.BUFFER_FLAG_SYNC_FRAME);
		muxer.writeSampleData(track, ByteBuffer.wrap("abc".getBytes()), info);
		// Offset 1 and size 2 take "yz" from "xyz", so the file must read "abcyz".
		info.set(1, 2, 2000, 0);
		muxer.writeSampleData(track, ByteBuffer.wrap("xyz".getBytes()), info);
		assertTrue(muxer.stop());
		assertTrue(muxer.release());
		// Robolectric's muxer writes only the sample bytes, so the file content can be compared
		// exactly.
		assertEquals("abcyz", new String(Files.readAllBytes(new File(path).toPath())));
	}
}
