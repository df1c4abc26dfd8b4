/*
 * Drives GalveraImpl through its public controls under Robolectric, with the native engine loaded
 * and a local API server supplying settings. The SDK's states are static and it starts once per
 * process, so setup runs the full start sequence only while the shared instance is null. That run
 * stores the JNI state after construction and both initGalvera results in static fields, and later
 * tests read them or act on the same instance. Tests that start recording wait for it to stop
 * before they return, so the next test finds the engine idle.
 */
package com.galvera.Galvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.data.session.GalveraSessionManager;
import com.galvera.Galvera.properties.GalveraSdkProperties;
import com.galvera.Galvera.properties.GalveraSdkProperties.GalveraJNIState;
import com.galvera.stubs.GalveraApiServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The facade as a game calls it, with the engine stand-in loaded and settings from the API stand-in.
 * The SDK starts once per process, so the first test to run starts it and the others reuse it.
 */
@RunWith(RobolectricTestRunner.class)
public class GalveraImplTest {

	/**
	 * Shared by every test in the class; it stays null until the first setup runs, which is what
	 * limits the SDK start to one run.
	 */
	private static GalveraImpl galvera;
	/**
	 * Read straight after construction and before initGalvera, so loading can be told apart from
	 * initializing.
	 */
	private static GalveraJNIState stateAfterConstruction;
	private static boolean firstInit;
	/**
	 * Result of a second initGalvera call with the same listener and activity; the test expects
	 * false.
	 */
	private static boolean secondInit;
	/**
	 * A thread-safe list, because listener callbacks write it while waitUntil polls it.
	 */
	private static final List<String> heard = new CopyOnWriteArrayList<String>();

	@Before
	public void startSdkOnce() throws Exception {
		// Runs before every test, so the release signature and a resumed host activity are
		// registered each time, even when the SDK has already started.
		Activity activity = GalveraTestSupport.startHostActivity();
		if (galvera == null) {
			// The server runs and the SDK points at it before GalveraImpl exists, so the settings
			// the SDK gets come from this server.
			new GalveraApiServer().start().pointSdkAtServer();
			galvera = new GalveraImpl();
			stateAfterConstruction = GalveraSdkProperties.JNI_STATE;
			IGalveraListener listener = new GalveraTestSupport.HeardListener(heard);
			firstInit = galvera.initGalvera(listener, activity);
			secondInit = galvera.initGalvera(listener, activity);
			// Pumps the main looper until the engine reports readiness with enabled set to 1, and
			// fails after 20 seconds.
			GalveraTestSupport.waitUntil(() -> heard.contains("ready for recording 1"), 20000);
		}
	}

	@Test
	public void engineLoadsOnConstructionAndInitializesOnceServerSettingsAllowRecording() {
		// Construction only loads the library; INITIALIZED comes later, once the server's settings
		// allow recording.
		assertEquals(GalveraJNIState.LOADED, stateAfterConstruction);
		assertEquals(GalveraJNIState.INITIALIZED, GalveraSdkProperties.JNI_STATE);
		assertTrue(firstInit);
		assertFalse(secondInit);
		// There is exactly one readiness callback, so the second init call did not report again.
		assertEquals(Collections.singletonList("ready for recording 1"), heard);
		assertTrue(galvera.isSupported());
		assertTrue(GalveraNativeBridge.isReadyForRecording());
	}

	@Test
	public void recordingControlsReachTheEngine() {
		// A renderbuffer snapshot returns false before recording starts and true once recording is
		// running.
		assertFalse(galvera.snapshotRenderbuffer());
		galvera.startRecording();
		GalveraTestSupport.waitUntil(galvera::isRecording, 10000);
		assertTrue(galvera.snapshotRenderbuffer());
		galvera.takeThumbnail();
		// The effect of takeThumbnail is checked through the bridge key thumbnailsTaken.
		assertEquals(1, GalveraNativeBridge.getInt("thumbnailsTaken", 0));

		galvera.pauseRecording();
		assertTrue(galvera.isPaused());
		galvera.resumeRecording();
		assertFalse(galvera.isPaused());

		galvera.stopRecording();
		GalveraTestSupport.waitUntil(() -> !galvera.isRecording(), 10000);
		// Pausing after recording has stopped leaves isPaused false.
		galvera.pauseRecording();
		assertFalse(galvera.isPaused());
	}

	@Test
	public void singleCoreDevicesAreUnsupportedOnlyWhenTheGameDisablesThem() {
		// With the flag at 0, recording is supported whatever the core count. With the flag at 1,
		// it is supported exactly when the device is not single-core.
		galvera.setDisableSingleCoreDevices(0);
		assertTrue(galvera.isRecordingSupported());
		galvera.setDisableSingleCoreDevices(1);
		assertEquals(!galvera.isSingleCoreDevice(), galvera.isRecordingSupported());
	}

	@Test
	public void recorderPropertiesLandInTheBridgeAndTheLastLengthSetterWins() {
		galvera.setTargetFPS(24);
		galvera.setMotionFactor(3);
		galvera.setLowMemoryDevice(1);
		galvera.setThumbnailTargetTextureId(7);
		galvera.setThumbnailTargetTextureWidth(128);
		galvera.setThumbnailTargetTextureHeight(72);
		assertEquals(24, GalveraNativeBridge.getInt("targetFPS", 0));
		assertEquals(3, GalveraNativeBridge.getInt("motionFactor", 0));
		assertEquals(1, GalveraNativeBridge.getInt("lowMemoryDevice", 0));
		assertEquals(7, GalveraNativeBridge.getInt("thumbnailTargetTextureId", 0));
		assertEquals(128, GalveraNativeBridge.getInt("thumbnailTargetTextureWidth", 0));
		assertEquals(72, GalveraNativeBridge.getInt("thumbnailTargetTextureHeight", 0));

		// Both setters write the same key in seconds: 2 minutes overwrites the earlier 30 with
		// 120, and a later seconds call replaces that with 45.
		galvera.setMaxRecordingSecondsLength(30);
		galvera.setMaxRecordingMinutesLength(2);
		assertEquals(120, GalveraNativeBridge.getInt("maxRecordingSecondsLength", 0));
		galvera.setMaxRecordingSecondsLength(45);
		assertEquals(45, GalveraNativeBridge.getInt("maxRecordingSecondsLength", 0));
	}

	@Test
	public void autoRecordClampsANegativeDelayAndLengthThenStartsAndStops() {
		long start = System.currentTimeMillis();
		// Negative delay and length are clamped rather than rejected: the recording still starts
		// and ends, and the whole run takes at least 1000 ms.
		galvera.autoRecordForSeconds(-5, -3);
		GalveraTestSupport.waitUntil(galvera::isRecording, 10000);
		GalveraTestSupport.waitUntil(() -> !galvera.isRecording(), 10000);
		assertTrue(System.currentTimeMillis() - start >= 1000);
	}

	@Test
	public void developerDataMergesFromAMapAJSONObjectAndAJSONString() throws Exception {
		// Three input forms merge into one JSON object. The map gives level 3, score 10 is then
		// replaced by 12, and the malformed string adds nothing, which leaves two keys.
		galvera.mergeSessionDeveloperData(Collections.<String, Object>singletonMap("level", 3));
		galvera.mergeSessionDeveloperData(new JSONObject("{\"score\": 10}"));
		galvera.mergeSessionDeveloperData("{\"score\": 12}");
		galvera.mergeSessionDeveloperData("{not json");

		JSONObject data = GalveraSessionManager.getCurrentOrLastSession().getDeveloperMetadata();
		assertEquals(3, data.getInt("level"));
		assertEquals(12, data.getInt("score"));
		assertEquals(2, data.length());
	}
}
