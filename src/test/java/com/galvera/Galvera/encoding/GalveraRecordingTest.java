package com.galvera.Galvera.encoding;

import static org.junit.Assert.*;

import android.app.Activity;
import android.media.MediaCodecInfo.CodecCapabilities;

import com.galvera.Galvera.GalveraImpl;
import com.galvera.Galvera.GalveraTestSupport;
import com.galvera.Galvera.data.GalveraFileUtils;
import com.galvera.Galvera.data.session.GalveraSession;
import com.galvera.Galvera.data.session.GalveraSession.GalveraSessionStatus;
import com.galvera.Galvera.data.session.GalveraSessionItemIdentifier;
import com.galvera.Galvera.data.session.GalveraSessionManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodecList;

/** GalveraImpl.startRecording / stopRecording through the engine stand-in to the session's encoder. */
@RunWith(RobolectricTestRunner.class)
public class GalveraRecordingTest {

	@Test
	public void aRecordingReachesTheSessionTheEncoderAndTheListener() throws Exception {
		// The game hands its activity over in initGalvera, so that its listener hears the engine's readiness.
		GalveraTestSupport.signHostApplication(GalveraTestSupport.RELEASE_CERTIFICATE);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The local override finishes native init at once, with the device's (here: no) encoders.
		GalveraFileUtils.writeFile(GalveraFileUtils.getExternalPublicApplicationCacheDirectory() + "/settings.json.disable", "");
		List<String> heard = new CopyOnWriteArrayList<>();
		GalveraImpl galvera = new GalveraImpl();
		galvera.initGalvera(new GalveraTestSupport.HeardListener(heard), host);
		GalveraTestSupport.waitUntil(() -> !heard.isEmpty(), 5000);
		// Readiness is heard once, before any recording.
		assertEquals(Arrays.asList("ready for recording 1"), heard);
		heard.clear();

		// No video encoder: the session gets no encoder and stays open.
		galvera.startRecording();
		// startRecording returns before recording begins, so the test waits for it.
		GalveraTestSupport.waitUntil(galvera::isRecording, 5000);
		GalveraSession session = GalveraSessionManager.getCurrentOrLastSession();
		assertEquals(GalveraSessionStatus.OPEN, session.getStatus());
		galvera.stopRecording();
		GalveraTestSupport.waitUntil(() -> !galvera.isRecording(), 5000);
		// Without an encoder, stopping leaves the session OPEN and no start or stop callback
		// fires.
		assertEquals(GalveraSessionStatus.OPEN, session.getStatus());
		assertTrue(heard.isEmpty());

		ShadowMediaCodecList.reset();
		ShadowMediaCodecList.addCodec(GalveraCodecInfoTest.codec("avc", true, "video/avc", CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
		// chooseCodecs runs again so the next recording sees the new codec list.
		GalveraCodecInfo.chooseCodecs();
		galvera.startRecording();
		GalveraTestSupport.waitUntil(galvera::isRecording, 5000);
		assertEquals(GalveraSessionStatus.RECORDING, session.getStatus());
		assertEquals(Arrays.asList("recording started"), heard);
		// The engine queues a frame a tick into the video track; two make a clip.
		GalveraTrackInfo video = session.getSessionEncoder().getTrack(GalveraTrackInfo.TYPE_VIDEO);
		// Two distinct timestamps mean at least two frames have reached the track.
		GalveraTestSupport.waitUntil(() -> video.getLastTimestamp() > video.getFirstTimestamp(), 5000);
		galvera.stopRecording();
		// The longer wait covers draining the encoder and closing the file.
		GalveraTestSupport.waitUntil(() -> !galvera.isRecording(), 10000);
		assertEquals(GalveraSessionStatus.STOPPED, session.getStatus());
		assertEquals(Arrays.asList("recording started", "recording stopped"), heard);
		List<String> items = session.getItems(GalveraSessionItemIdentifier.SCREEN);
		// One recording gives one SCREEN item.
		assertEquals(1, items.size());
		// Robolectric's codec passes each 512-byte input buffer through, and its muxer writes the
		// samples one after the other: the clip is whole frames, each of one plain value.
		byte[] clip = Files.readAllBytes(new File(items.get(0)).toPath());
		assertTrue(clip.length >= 2 * 512);
		assertEquals(0, clip.length % 512);
		for (byte b : clip) {
			assertEquals(clip[0], b);
		}
	}
}
