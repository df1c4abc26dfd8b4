package com.galvera.example;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

import com.galvera.Galvera.GalveraTestSupport;
import com.galvera.Galvera.data.session.GalveraSession;
import com.galvera.Galvera.data.session.GalveraSession.GalveraSessionStatus;
import com.galvera.Galvera.data.session.GalveraSessionItemIdentifier;
import com.galvera.Galvera.data.session.GalveraSessionManager;
import com.galvera.Galvera.encoding.GalveraCodecInfoTest;
import com.galvera.stubs.GalveraApiServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Runs the example game with Robolectric as its device. This runner does the host's part only: the
 * device's encoder, the game's signed package, the API server stand-in, the activity and the main
 * looper; the game does the rest through the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class GalveraExample {

	@Test
	public void playOneRound() throws Exception {
		// Everything the SDK reads while the activity starts is prepared first: the server, the
		// encoder and the host signature.
		GalveraApiServer server = new GalveraApiServer().start();
		server.pointSdkAtServer();
		ShadowMediaCodecList.addCodec(GalveraCodecInfoTest.codec("example.avc.encoder", true, "video/avc", COLOR_FormatYUV420SemiPlanar));
		GalveraTestSupport.signHostApplication(GalveraTestSupport.RELEASE_CERTIFICATE);

		GalveraExampleActivity game = Robolectric.buildActivity(GalveraExampleActivity.class).setup().get();
		// readyForRecording starts at -1, so waiting for 0 or more covers both answers: 1 ready, 0
		// disabled.
		GalveraTestSupport.waitUntil(() -> game.readyForRecording >= 0, 30000);
		// With recording disabled, no round is played and only the server is stopped.
		if (game.readyForRecording == 1) {
			game.startRound();
			GalveraTestSupport.waitUntil(() -> game.recording, 10000);
			// The round is played for a second, while the engine records its frames.
			long roundEnd = System.currentTimeMillis() + 1000;
			GalveraTestSupport.waitUntil(() -> System.currentTimeMillis() > roundEnd, 5000);
			game.endRound(42);
			GalveraTestSupport.waitUntil(() -> !game.recording, 10000);

			GalveraSession session = GalveraSessionManager.getCurrentOrLastSession();
			// The game hears the recording stop before the session marks itself stopped.
			GalveraTestSupport.waitUntil(() -> session.getStatus() == GalveraSessionStatus.STOPPED, 10000);
			String clip = session.getItems(GalveraSessionItemIdentifier.SCREEN).get(0);
			System.out.println("[host] session " + session.getStatus() + ", screen clip " + clip + " (" + new File(clip).length() + " bytes)"
					+ ", developer data " + session.getDeveloperMetadata());
		}
		server.stop();
	}
}
