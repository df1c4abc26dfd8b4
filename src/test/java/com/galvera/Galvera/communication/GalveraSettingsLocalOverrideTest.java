/*
 * Checks that a settings.json.disable file in the external cache directory makes init start the
 * engine at once, even though the server later declares this model unsupported. The engine reaches
 * INITIALIZED inside initGalvera and reports readiness with 1. The failsafe file then holds a zero
 * mark for build 1530. When the server's settings arrive, whenReady listeners hear success and
 * recording is reported off, yet the engine stays initialized.
 */
package com.galvera.Galvera.communication;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Build;

import com.galvera.Galvera.GalveraImpl;
import com.galvera.Galvera.GalveraTestSupport;
import com.galvera.Galvera.data.GalveraFileUtils;
import com.galvera.Galvera.properties.GalveraSdkProperties;
import com.galvera.Galvera.properties.GalveraSdkProperties.GalveraJNIState;
import com.galvera.stubs.GalveraApiServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A developer's local settings override, in a run of its own: the engine starts without the server's word. */
@RunWith(RobolectricTestRunner.class)
public class GalveraSettingsLocalOverrideTest {

	@Test
	public void theEngineStartsAtOnceAndTheServersVerdictIsLeftUnhandled() throws Exception {
		GalveraApiServer server = new GalveraApiServer().start();
		// The server rejects this device's model, so its answer disagrees with the local override.
		server.unsupportedModels.add(Build.MODEL);
		server.pointSdkAtServer();
		// a release-signed game: no debug certificate
		GalveraTestSupport.signHostApplication(GalveraTestSupport.RELEASE_CERTIFICATE);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// An empty file at this path is the override.
		GalveraFileUtils.writeFile(GalveraFileUtils.getExternalPublicApplicationCacheDirectory() + "/settings.json.disable", "");
		List<String> heard = new CopyOnWriteArrayList<>();
		List<String> settingsHeard = new CopyOnWriteArrayList<>();
		GalveraSettings.IGalveraSettingsReadyListener settings = new GalveraSettings.IGalveraSettingsReadyListener() {
			public void onSettingsReady() { settingsHeard.add("settings ready"); }
			public void onSettingsLoadFailed() { settingsHeard.add("settings failed"); }
		};
		GalveraSettings.whenReady(settings);
		new GalveraImpl().initGalvera(new GalveraTestSupport.HeardListener(heard), host);
		assertEquals(GalveraJNIState.INITIALIZED, GalveraSdkProperties.JNI_STATE);
		// The engine reports readiness once the game's activity is current, and confirms the failsafe
		// mark that native init set.
		GalveraTestSupport.waitUntil(() -> !heard.isEmpty(), 5000);
		assertEquals(Arrays.asList("ready for recording 1"), heard);
		assertTrue(GalveraNativeBridge.isReadyForRecording());
		assertEquals("{\"1530\":0}", GalveraFileUtils.readFile(GalveraFileUtils.getRecordingSettingsDirectory() + "/failsafe.json", false));

		GalveraTestSupport.waitUntil(() -> !settingsHeard.isEmpty(), 30000);
		// A listener registered after settings have arrived is called straight away, which is why
		// "settings ready" is heard twice.
		GalveraSettings.whenReady(settings);
		assertFalse(GalveraSettings.recordingEnabled());
		assertEquals(GalveraJNIState.INITIALIZED, GalveraSdkProperties.JNI_STATE);
		assertEquals(Arrays.asList("settings ready", "settings ready"), settingsHeard);
		server.stop();
	}
}
