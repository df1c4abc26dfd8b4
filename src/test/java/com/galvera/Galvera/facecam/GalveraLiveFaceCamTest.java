/*
 * Drives GalveraLiveFaceCam after a full GalveraImpl init on a Robolectric activity. setUp signs
 * the host, grants audio and camera permissions, and declares the microphone and front-camera
 * features. It also registers a back camera at id 0 and a front camera at id 1 with orientation
 * 270. Face-cam events go into heard, and tests read the face cam's private camera and recorder
 * fields by reflection to check hardware state. Permission answers arrive later through
 * onGalveraFaceCamRecordingPermission, so askPermission waits for one. Recordings land in the
 * current session, which lastItem reads.
 */
package com.galvera.Galvera.facecam;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.*;
import static com.galvera.Galvera.data.session.GalveraSessionItemIdentifier.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;

import com.galvera.Galvera.*;
import com.galvera.Galvera.communication.GalveraApplicationLifecycleListener;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.data.GalveraFileUtils;
import com.galvera.Galvera.data.session.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The face cam as a game uses it; Robolectric's camera, recorder and package manager are the device. */
@RunWith(RobolectricTestRunner.class)
public class GalveraLiveFaceCamTest {

	private final List<String> heard = new ArrayList<>();
	/**
	 * Only the face-cam callbacks are recorded; recording events are ignored here.
	 */
	private final IGalveraListener listener = new IGalveraListener() {
		public void onGalveraReadyForRecording(int enabled) {}
		public void onGalveraRecordingStarted() {}
		public void onGalveraRecordingStopped() {}
		public void onGalveraFaceCamSessionStarted() { heard.add("started"); }
		public void onGalveraFaceCamSessionStopped() { heard.add("stopped"); }
		public void onGalveraFaceCamRecordingPermission(int granted) { heard.add("permission " + granted); }
	};
	private final GalveraLiveFaceCam faceCam = new GalveraLiveFaceCam();
	private ActivityController<Activity> host;
	private ShadowApplication app;

	@Before
	public void setUp() {
		GalveraTestSupport.signHostApplication(GalveraTestSupport.RELEASE_CERTIFICATE);
		host = Robolectric.buildActivity(Activity.class).setup();
		app = shadowOf(host.get().getApplication());
		// Both permissions are granted by default; individual tests deny one to reach the
		// fallbacks.
		app.grantPermissions(RECORD_AUDIO, CAMERA);
		feature(FEATURE_MICROPHONE, true);
		feature(FEATURE_CAMERA_FRONT, true);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		// A default CameraInfo at id 0 is back-facing, so the face cam must pick id 1.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, front);
		// The local override lets native init finish at once.
		GalveraApplicationLifecycleListener.addHostApplicationActivity(host.get(), listener);
		GalveraFileUtils.writeFile(GalveraFileUtils.getExternalPublicApplicationCacheDirectory() + "/settings.json.disable", "{}");
		new GalveraImpl().initGalvera(listener, host.get());
	}

	private void feature(String name, boolean present) {
		shadowOf(host.get().getPackageManager()).setSystemFeature(name, present);
	}

	private void askPermission(int expected) {
		// Cleared first, and the answer is removed afterwards, so heard holds only the events that
		// follow.
		heard.clear();
		faceCam.requestRecordingPermission();
		GalveraTestSupport.waitUntil(() -> !heard.isEmpty(), 5000);
		assertEquals("permission " + expected, heard.remove(0));
	}

	private Camera camera() {
		// Reads the face cam's private field as it stands; it is null when no camera is open.
		return ReflectionHelpers.getField(faceCam, "camera");
	}

	private ShadowMediaRecorder recorder() {
		MediaRecorder recorder = ReflectionHelpers.getField(faceCam, "recorder");
		// Null when no recorder is active, as in pass-through or after a failed start.
		return recorder == null ? null : shadowOf(recorder);
	}

	private static String lastItem(GalveraSessionItemIdentifier identifier) {
		List<String> items = GalveraSessionManager.getCurrentOrLastSession().getItems(identifier);
		// Newest item of that identifier in the current session; it throws if there is none.
		return items.get(items.size() - 1);
	}

	@Test
	public void permissionGatesTheSessionThatPreviewsTheFrontCamera() {
		app.denyPermissions(RECORD_AUDIO);
		// With audio denied, the answer is 0 and startSession does not start.
		askPermission(0);
		faceCam.startSession();
		assertFalse(faceCam.isSessionRunning());

		app.grantPermissions(RECORD_AUDIO);
		askPermission(1);
		faceCam.startSession();
		assertTrue(faceCam.isSessionRunning());
		// Camera 1 is the front one registered in setUp.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		ShadowCamera camera = shadowOf(camera());
		assertTrue(camera.isPreviewing());
		// Front sensor at 270, upright display: mirrored preview at 90.
		assertEquals(90, camera.getDisplayOrientation());
		faceCam.stopSession();
		assertFalse(faceCam.isSessionRunning());
		assertTrue(camera.isReleased());
		// One start and one stop; the denied attempt raised no event.
		assertEquals(List.of("started", "stopped"), heard);

		// A camera that lists no preview size fails the start and is let go.
		Camera front = Camera.open(1);
		front.getParameters().remove("preview-size-values");
		front.release();
		faceCam.startSession();
		assertFalse(faceCam.isSessionRunning());
		// The failed start leaves no camera held.
		assertNull(camera());
	}

	@Test
	public void recordsTheCameraIntoTheSessionWithThePreviewCorner() throws Exception {
		// The sizes nearest 640x480 are picked from the camera's own lists.
		Camera front = Camera.open(1);
		front.getParameters().set("preview-size-values", "320x240,800x600");
		front.getParameters().set("video-size-values", "352x288,1280x720");
		front.release();
		askPermission(1);
		faceCam.startSession();
		// 800x600 beats 320x240, and 352x288 beats 1280x720 below; each is the closer to 640x480
		// in both width and area.
		assertEquals(800, camera().getParameters().getPreviewSize().width);

		faceCam.startRecording();
		ShadowMediaRecorder recorder = recorder();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertSame(camera(), recorder.getCamera());
		// The camera is unlocked so the recorder can use it.
		assertFalse(shadowOf(camera()).isLocked());
		assertEquals("352x288", recorder.getVideoWidth() + "x" + recorder.getVideoHeight());
		// The recorder writes to a new CAMERA item in the current session.
		assertEquals(lastItem(GalveraSessionItemIdentifier.CAMERA), recorder.getOutputPath());
		GalveraSession session = GalveraSessionManager.getCurrentOrLastSession();
		// Starting a recording stores the current origin's name in the session's client metadata.
		assertEquals("TopLeft", session.getClientMetadata().get("camera_corner"));
		faceCam.setPreviewOrigin(GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT);
		// Changing the origin while recording updates that metadata at once.
		assertEquals("BottomRight", session.getClientMetadata().get("camera_corner"));

		// Measured only when asked; the recorder hears silence (amplitude 0).
		assertEquals(-100f, faceCam.getAudioPeakLevel(), 0f);
		faceCam.setMonitorAudioLevels(true);
		// With monitoring on, the zero amplitude comes back as negative infinity rather than the
		// -100 floor.
		assertEquals(Float.NEGATIVE_INFINITY, faceCam.getAudioPeakLevel(), 0f);
		faceCam.stopRecording();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		// Once recording has stopped, the floor value returns even though monitoring is still on.
		assertEquals(-100f, faceCam.getAudioPeakLevel(), 0f);
	}

	@Test
	public void audioOnlyModeOpensNoCameraAndRecordsTheMicrophone() {
		askPermission(1);
		// Set before startSession, so the session opens no camera.
		faceCam.setAudioOnly(true);
		faceCam.startSession();
		assertTrue(faceCam.isSessionRunning());
		assertNull(camera());
		faceCam.startRecording();
		ShadowMediaRecorder recorder = recorder();
		// Audio is taken from the CAMCORDER source in this mode.
		assertEquals(MediaRecorder.AudioSource.CAMCORDER, recorder.getAudioSource());
		// Audio-only output goes to a MICROPHONE item.
		assertEquals(lastItem(MICROPHONE), recorder.getOutputPath());
		// Stopping the session stops its recording.
		faceCam.stopSession();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		// The stop event is heard once, and the recording it stopped raised none of its own.
		assertEquals(List.of("started", "stopped"), heard);
	}

	@Test
	public void recordingModeFallsBackToWhatTheDeviceSupports() {
		askPermission(1);
		// Front camera and camera permission are both present, so video is supported.
		assertTrue(faceCam.isVideoRecordingSupported());
		app.denyPermissions(CAMERA);
		assertFalse(faceCam.isVideoRecordingSupported());
		assertTrue(faceCam.isAudioRecordingSupported());
		// Video without the camera permission: the microphone is recorded.
		faceCam.startSession();
		faceCam.startRecording();
		// With video unsupported, the recording falls back to a MICROPHONE item.
		assertEquals(lastItem(MICROPHONE), recorder().getOutputPath());
		faceCam.stopSession();
		// No microphone: pass-through, nothing recorded.
		feature(FEATURE_MICROPHONE, false);
		assertFalse(faceCam.isAudioRecordingSupported());
		faceCam.startSession();
		// Pass-through still runs a session even though nothing can be recorded.
		assertTrue(faceCam.isSessionRunning());
		faceCam.startRecording();
		assertNull(recorder());

		app.grantPermissions(CAMERA);
		feature(FEATURE_MICROPHONE, true);
		// A front camera the camera service lists will do without the feature flag.
		feature(FEATURE_CAMERA_FRONT, false);
		assertTrue(faceCam.isVideoRecordingSupported());
		ShadowCamera.clearCameraInfo();
		// Once the camera service lists no cameras and the feature flag is off, video is
		// unsupported.
		assertFalse(faceCam.isVideoRecordingSupported());

		assertFalse(faceCam.isHeadPhonesPluggedIn());
		// A wired headset turned on through the AudioManager counts as plugged-in headphones.
		host.get().getSystemService(AudioManager.class).setWiredHeadsetOn(true);
		assertTrue(faceCam.isHeadPhonesPluggedIn());
	}

	@Test
	public void graphicsReinitializedInTheSameActivityRestartsTheSession() {
		askPermission(1);
		faceCam.startSession();
		Camera first = camera();
		faceCam.graphicsUninitialized();
		assertFalse(faceCam.isSessionRunning());
		// Losing graphics stops the session and releases its camera.
		assertTrue(shadowOf(first).isReleased());
		// Another activity in front: the session waits for its own.
		Robolectric.buildActivity(Activity.class).setup();
		faceCam.graphicsInitialized();
		// No start while another activity is in front, so heard gains no event here.
		assertFalse(faceCam.isSessionRunning());
		host.pause().resume();
		faceCam.graphicsInitialized();
		// Once the host is resumed again, graphicsInitialized restarts the session with a newly
		// opened camera.
		assertTrue(shadowOf(camera()).isPreviewing());
		// The waiting attempt added no event; only the real restart did.
		assertEquals(List.of("started", "stopped", "started"), heard);
	}

	@Test
	public void previewMatrixAndDimensionsReachTheEngine() {
		askPermission(1);
		faceCam.startSession();
		// Elements 12 and 13 of this column-major 4x4 matrix are its x and y translation.
		float[] matrix = new float[16];
		// Portrait mirrors the texture's y axis, landscape its x axis.
		faceCam.updateCameraPreviewMatrixAndDimensions();
		GalveraNativeBridge.getFloatArray("faceCamCameraPreviewTransformMatrix", matrix);
		// A y translation of 1 is what flipping v to 1 - v needs; for example, 0.25 becomes 0.75.
		assertEquals("0.0 1.0", matrix[12] + " " + matrix[13]);
		assertTrue(GalveraNativeBridge.getBoolean("faceCamCameraPreviewIsPortrait", false));
		// The aspect ratio is the preview's width over its height, 640/480, about 1.333.
		assertEquals(640f / 480, (Float) GalveraNativeBridge.getMap().get("faceCamCameraPreviewAspectRatio"), 1e-6f);

		// Switches the configuration to landscape so that the next update takes the landscape
		// path.
		RuntimeEnvironment.setQualifiers("+land");
		faceCam.updateCameraPreviewMatrixAndDimensions();
		GalveraNativeBridge.getFloatArray("faceCamCameraPreviewTransformMatrix", matrix);
		// An x translation of 1 maps u to 1 - u for the landscape mirror.
		assertEquals(1f, matrix[12], 0f);
		assertFalse(GalveraNativeBridge.getBoolean("faceCamCameraPreviewIsPortrait", true));
	}
}
