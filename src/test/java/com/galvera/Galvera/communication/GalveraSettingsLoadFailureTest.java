/*
 * Checks that a loaded engine ends up disabled when every settings request fails. The server is
 * started and then stopped at once, so the SDK points at an address with nothing listening. The
 * retry counter is preset to leave a single attempt. A whenReady listener shares one list with the
 * game listener, so both outcomes are heard in order.
 */
package com.galvera.Galvera.communication;

import static org.junit.Assert.*;

import android.app.Activity;

import com.galvera.Galvera.GalveraImpl;
import com.galvera.Galvera.GalveraTestSupport;
import com.galvera.Galvera.properties.GalveraSdkProperties;
import com.galvera.Galvera.properties.GalveraSdkProperties.GalveraJNIState;
import com.galvera.stubs.GalveraApiServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Settings that can't be had from the server, in a run of its own: the engine is given up. */
@RunWith(RobolectricTestRunner.class)
public class GalveraSettingsLoadFailureTest {

	@Test
	public void aLoadedEngineIsDisabledOnceTheLastRetryFails() throws Exception {
		GalveraApiServer server = new GalveraApiServer().start();
		// Stopping before pointing keeps the stopped server's URL, so every request to it fails.
		server.stop();
		server.pointSdkAtServer();
		// one retry left, 5 seconds after the first failure
		ReflectionHelpers.setStaticField(GalveraSettings.class, "retryCount", 4);
		List<String> heard = new CopyOnWriteArrayList<>();
		GalveraSettings.whenReady(new GalveraSettings.IGalveraSettingsReadyListener() {
			public void onSettingsReady() { heard.add("settings ready"); }
			public void onSettingsLoadFailed() { heard.add("settings failed"); }
		});
		Activity host = GalveraTestSupport.startHostActivity();
		// a release-signed game: no debug certificate
		new GalveraImpl().initGalvera(new GalveraTestSupport.HeardListener(heard), host);
		assertEquals(GalveraJNIState.LOADED, GalveraSdkProperties.JNI_STATE);

		GalveraTestSupport.waitUntil(() -> heard.size() == 2, 30000);
		// Readiness with 0 is heard before the settings failure, and the JNI state moves from
		// LOADED to DISABLED only after that failure.
		assertEquals(Arrays.asList("ready for recording 0", "settings failed"), heard);
		assertEquals(GalveraJNIState.DISABLED, GalveraSdkProperties.JNI_STATE);
	}
}
