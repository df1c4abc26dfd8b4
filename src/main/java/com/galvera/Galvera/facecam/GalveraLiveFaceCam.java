package com.galvera.Galvera.facecam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.Surface;

import com.galvera.Galvera.GalveraFaceCamColor;
import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.GalveraFaceCamRecordingMode;
import com.galvera.Galvera.communication.GalveraApplicationLifecycleListener;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.data.session.GalveraSession;
import com.galvera.Galvera.data.session.GalveraSessionItemIdentifier;
import com.galvera.Galvera.data.session.GalveraSessionManager;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.device.GalveraDeviceLog;
import com.galvera.Galvera.properties.GalveraSdkProperties;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the front camera into a GL texture owned by native code and optionally records the
 * camera or microphone into the current session. Most public methods can hop to the UI thread; the
 * internal variants assume they already run there.
 */
@TargetApi(14)
public class GalveraLiveFaceCam implements SurfaceTexture.OnFrameAvailableListener {

	private boolean recordingPermissionGranted = false;
	private float[] cameraTransformMatrix = new float[16];
	private Activity activityOnSessionStart = null;
	private GalveraSession currentSession = null;
	private GalveraFaceCamRecordingMode currentRecordingMode;
	private GalveraFaceCamRecordingMode recordingMode;
	private boolean monitorAudioLevels = false;
	private boolean audioOnly = false;
	private Camera camera = null;
	private Camera.CameraInfo cameraInfo = null;
	private SurfaceTexture cameraSurfaceTexture = null;
	private boolean sessionRunning = false;
	private MediaRecorder recorder = null;
	private boolean recording = false;
	/**
	 * This flag is static, so every instance shares it. It remembers that graphics were torn down
	 * while a session ran, so graphicsInitialized can restart it.
	 */
	private static boolean sessionWasRunningWhenUninitialized = false;
	private String recorderOutputFile;
	private Camera.Size previewDimensions;
	private Camera.Size videoSize;
	private int displayOrientationHintNew;
	private int videoOrientationHintNew;

	public GalveraLiveFaceCam() {
		recordingPermissionGranted = false;
		recordingMode = GalveraFaceCamRecordingMode.RECORD_VIDEO;
		audioOnly = false;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// The texture can be cleared by stopSessionInternal while frames are still queued. Native
		// is only told about frames while a texture exists.
		if (cameraSurfaceTexture != null) {
			GalveraNativeBridge.callStaticVoidMethod(false, true, "faceCamTextureReady");
		}
	}

	/**
	 * Start Live FaceCam preview.
	 */
	public void startSession() {
		startSession(true);
	}

	public void startSession(boolean forceUiThread) {
		if (forceUiThread == true) {
			GalveraApplicationLifecycleListener.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startSessionInternal();
				}
			});
		} else {
			startSessionInternal();
		}
	}

	private void startSessionInternal() {
		// Starting twice is a no-op. This keeps a second camera from being opened while the first
		// is held.
		if (sessionRunning == true) {
			GalveraDeviceLog.debug("Session already running.");
			return;
		}
		// A session needs requestRecordingPermission to have finished with a positive result
		// first.
		if (recordingPermissionGranted == false) {
			GalveraDeviceLog.debug("Recording permission not requested.");
			return;
		}
		activityOnSessionStart = GalveraApplicationLifecycleListener.getCurrentActivity();
		// The mode falls back step by step. Video needs video support and no audio-only flag.
		// Audio is used when any recording mode but pass-through is asked for and the microphone
		// is usable. Otherwise the mode stays pass-through and nothing is recorded.
		currentRecordingMode = GalveraFaceCamRecordingMode.PASS_THROUGH;
		if (audioOnly == false && recordingMode == GalveraFaceCamRecordingMode.RECORD_VIDEO && isVideoRecordingSupported()) {
			currentRecordingMode = GalveraFaceCamRecordingMode.RECORD_VIDEO;
		} else if (recordingMode != GalveraFaceCamRecordingMode.PASS_THROUGH && isAudioRecordingSupported()) {
			currentRecordingMode = GalveraFaceCamRecordingMode.RECORD_AUDIO;
		}
		if (audioOnly == false) {
			int textureId = GalveraNativeBridge.callStaticIntMethod(false, "faceCamGetTextureId");
			// An id of zero or less means native has no texture, and no camera is opened.
			if (textureId > 0) {
				GalveraDeviceLog.debug("Galvera Live FaceCam texture created with id " + textureId);
				cameraInfo = new Camera.CameraInfo();
				camera = GalveraCamera.getFrontCameraInstance(cameraInfo);
				if (camera != null) {
					try {
						Camera.Parameters params = camera.getParameters();
						// The preview and the recorded video may get different sizes. Both are
						// requested near 640x480, but the last argument differs.
						Camera.Size previewSize = GalveraCamera.getSupportedVideoSize(camera, 640, 480, true);
						videoSize = GalveraCamera.getSupportedVideoSize(camera, 640, 480, false);
						params.setPreviewSize(previewSize.width, previewSize.height);
						camera.setParameters(params);
						// Orientation is only set when an activity exists. This is also what fills
						// in the video orientation hint used by the recorder.
						if (activityOnSessionStart != null) {
							setCameraDisplayOrientation(activityOnSessionStart, cameraInfo, camera);
						}
						// An existing texture is reused, so the listener is attached only once.
						if (cameraSurfaceTexture == null) {
							cameraSurfaceTexture = new SurfaceTexture(textureId);
							cameraSurfaceTexture.setOnFrameAvailableListener(GalveraLiveFaceCam.this);
						}
						GalveraDeviceLog.debug("Galvera Live FaceCam surface created.");
					} catch (Exception e) {
						GalveraDeviceLog.debug("Galvera Live FaceCam failed to create surface: " +  e.getLocalizedMessage());
					}
				}
				// The session counts as running only once the preview has actually started. If the
				// camera or texture is missing, sessionRunning stays false and no listener is
				// told.
				if (camera != null && cameraSurfaceTexture != null) {
					try {
						camera.setPreviewTexture(cameraSurfaceTexture);
						camera.startPreview();
						sessionRunning = true;
					} catch (IOException e) {
						e.printStackTrace();
						GalveraDeviceLog.debug("Galvera Live FaceCam session start failed");
					}
				}
				// A camera whose setup or preview failed is let go, so a later start can open it.
				if (sessionRunning == false) {
					releaseCamera();
				}
			} else {
				GalveraDeviceLog.debug("Galvera Live FaceCam texture not available");
			}
		} else {
			// In audio-only mode no camera is opened, but the session still counts as running so
			// recording can start.
			sessionRunning = true;
		}
		if (sessionRunning) {
			GalveraDeviceLog.debug("Galvera Live FaceCam session started");
			GalveraNativeBridge.callStaticVoidMethod(false, true, "faceCamStartSession");
			GalveraApplicationLifecycleListener.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GalveraApplicationLifecycleListener.sendToListeners(
							GalveraApplicationLifecycleListener.GalveraListenerMessage.FACECAM_SESSION_STARTED);
				}
			});
		}
	}

	public void updateCameraTexture() {
		// Call this from the GL thread that owns the texture, since updateTexImage works on the
		// current GL context.
		if (cameraSurfaceTexture != null && sessionRunning == true) {
			try {
				cameraSurfaceTexture.updateTexImage();
			} catch (Exception e) {
				GalveraDeviceLog.debug("Galvera Live FaceCam failed to update camera texture: " + e.getLocalizedMessage());
			}
		}
	}

	public void updateCameraPreviewMatrixAndDimensions() {
		if (sessionRunning == true) {
			if (cameraSurfaceTexture != null) {
				// The transform matrix is column-major 4x4. Index 0 is the x scale, 12 the x
				// translation, 1 and 13 the matching y terms.
				cameraSurfaceTexture.getTransformMatrix(cameraTransformMatrix);
				if (activityOnSessionStart != null) {
					boolean isLandscape = (activityOnSessionStart.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
					if (isLandscape) {
						// Negating the scale and toggling the translation between 0 and 1 mirrors
						// that axis inside the 0..1 texture range. For example, scale 1 and offset
						// 0 become scale -1 and offset 1, so u = 0 maps to 1 and u = 1 maps to 0.
						cameraTransformMatrix[0] *= -1.0f;
						cameraTransformMatrix[12] =(cameraTransformMatrix[12] == 1.0f) ? 0.0f : 1.0f;
					} else {
						cameraTransformMatrix[1] *= -1.0f;
						cameraTransformMatrix[13] =(cameraTransformMatrix[13] == 1.0f) ? 0.0f : 1.0f;
					}
				}
				GalveraNativeBridge.setFloatArray("faceCamCameraPreviewTransformMatrix", cameraTransformMatrix);
			}
			if (camera != null) {
				try {
					previewDimensions = camera.getParameters().getPreviewSize();
					if (activityOnSessionStart != null) {
						boolean isLandscape = (activityOnSessionStart.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
						// The aspect ratio is always computed in landscape form (long side over
						// short). Orientation is sent separately as the portrait flag.
						GalveraNativeBridge.setFloat("faceCamCameraPreviewAspectRatio", calculateAspectRatio(previewDimensions.width, previewDimensions.height, true));
						GalveraNativeBridge.setBoolean("faceCamCameraPreviewIsPortrait", !isLandscape);
					}
				} catch (Exception e) {
					GalveraDeviceLog.error("Failed to update Live FaceCam preview matrix and dimensions: " + e.getLocalizedMessage());
				}
			}
		}
	}

	@TargetApi(16)
	public void graphicsInitialized() {
		if (sessionWasRunningWhenUninitialized == true) {
			// A session is only resumed in the same activity it started in. In any other activity
			// the flag stays set until that activity returns.
			if (activityOnSessionStart == GalveraApplicationLifecycleListener.getCurrentActivity()) {
				startSession(false);
				sessionWasRunningWhenUninitialized = false;
			}
		}
	}

	@TargetApi(16)
	public void graphicsUninitialized() {
		// Only the first teardown records the state. A second teardown without a re-init would
		// otherwise overwrite true with false, because the session is already stopped.
		if (sessionWasRunningWhenUninitialized == false) {
			sessionWasRunningWhenUninitialized = sessionRunning;
			if (sessionWasRunningWhenUninitialized == true) {
				// Passing stopRestore = false keeps activityOnSessionStart, which the restart
				// check above compares against.
				stopSession(false, false);
			}
		}
	}

	/**
	 * Stop Live FaceCam preview.
	 */
	public void stopSession() {
		stopSession(true, true);
	}

	public void stopSession(boolean stopRestore, boolean forceUiThread) {
		if (sessionRunning == true) {
			// The flag is cleared before any work is posted, so repeated stop calls do not queue a
			// second teardown.
			sessionRunning = false;
			// A user-requested stop also cancels any pending automatic restart.
			if (stopRestore) {
				sessionWasRunningWhenUninitialized = false;
				activityOnSessionStart = null;
			}
			// Recording stops before the camera is released. The recorder holds the unlocked
			// camera during video capture.
			stopRecording(forceUiThread);
			if (forceUiThread == true) {
				GalveraApplicationLifecycleListener.getCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopSessionInternal();
					}
				});
			} else {
				stopSessionInternal();
			}
		}
	}

	private void stopSessionInternal() {
		if (camera != null) {
			camera.stopPreview();
			try {
				camera.setPreviewTexture(null);
			} catch (IOException e) {
			}
			releaseCamera();
			GalveraDeviceLog.debug("Galvera Live FaceCam session stopped");
		}
		// The texture is released and dropped so the next start builds a new one from the texture
		// id native hands out then.
		if (cameraSurfaceTexture != null) {
			cameraSurfaceTexture.release();
		}
		cameraSurfaceTexture = null;
		GalveraNativeBridge.callStaticVoidMethod(false, true, "faceCamStopSession");
		GalveraApplicationLifecycleListener.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GalveraApplicationLifecycleListener.sendToListeners(GalveraApplicationLifecycleListener.GalveraListenerMessage.FACECAM_SESSION_STOPPED);
			}
		});
	}

	/**
	 * Starts recording of Live FaceCam video / audio.
	 */
	public void startRecording() {
		startRecording(true);
	}

	public void startRecording(boolean forceUiThread) {
		if (currentRecordingMode != GalveraFaceCamRecordingMode.PASS_THROUGH) {
			if (forceUiThread == true) {
				GalveraApplicationLifecycleListener.getCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startRecordingInternal();
					}
				});
			} else {
				startRecordingInternal();
			}
		}
	}

	private void startRecordingInternal() {
		// Recording needs a running session and is ignored if already active.
		if (sessionRunning == true && recording == false) {
			GalveraSession session = GalveraSessionManager.getCurrentOrLastSession();
			if (session != null) {
				// The preview corner is written to a session's metadata once, when it is first
				// recorded into. Later changes are saved by setPreviewOrigin.
				if (session != currentSession) {
					currentSession = session;
					saveOriginToClientData(getPreviewOrigin(), session);
				}
				try {
					boolean recordAudio = audioOnly || currentRecordingMode == GalveraFaceCamRecordingMode.RECORD_AUDIO;
					if (!recordAudio) {
						// The camera must be unlocked before MediaRecorder.setCamera so the
						// recorder process can use it.
						camera.unlock();
					}
					// MediaRecorder requires this order: sources, then output format, then
					// encoders and sizes, then the output file, then prepare and start. Reordering
					// these calls throws IllegalStateException.
					recorder = new MediaRecorder();
					if (recordAudio) {
						recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
					} else {
						recorder.setCamera(camera);
						recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
						recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
					}
					recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
					recorder.setAudioSamplingRate(44100);
					if (!recordAudio) {
						recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
						recorder.setOrientationHint(videoOrientationHintNew);
						recorder.setVideoSize(videoSize.width, videoSize.height);
					}
					// A negative maximum duration removes the time limit.
					recorder.setMaxDuration(-1);
					if (recordAudio) {
						// The session supplies the output path. Audio and camera recordings are
						// stored as different item kinds.
						recorderOutputFile = session.addItem(GalveraSessionItemIdentifier.MICROPHONE);
					} else {
						recorderOutputFile = session.addItem(GalveraSessionItemIdentifier.CAMERA);
					}
					recorder.setOutputFile(recorderOutputFile);
					recorder.prepare();
					try {
						recorder.start();
						recording = true;
					} catch (Exception e) {
						// If start fails, the recorder is released here. recording stays false, so
						// stopRecording will not touch it.
						if (recorder != null) {
							recorder.release();
							recorder = null;
						}
						GalveraDeviceLog.error("Failed to start Live FaceCam recorder. " + e.getLocalizedMessage());
					}
				} catch (Exception e) {
					if (recorder != null) {
						recorder.release();
						recorder = null;
					}
					GalveraDeviceLog.error("Unable to initialize Live FaceCam recorder. " + e.getLocalizedMessage());
				}
			} else {
				GalveraDeviceLog.error("No session");
			}
		}
	}

	/**
	 * Stops recording of Live FaceCam video / audio.
	 */
	public void stopRecording() {
		stopRecording(true);
	}

	public void stopRecording(boolean forceUiThread) {
		if (recording == true) {
			// The flag is cleared first, so a second stop call does not post another teardown.
			recording = false;
			if (forceUiThread == true) {
				GalveraApplicationLifecycleListener.getCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopRecordingInternal();
					}
				});
			} else {
				stopRecordingInternal();
			}
		}
	}

	private void stopRecordingInternal() {
		if (recorder != null) {
			try {
				// stop throws when no valid data was written. That file would be unusable, so it
				// is deleted.
				recorder.stop();
			} catch (Exception e) {
				File recordingFile = new File(recorderOutputFile);
				if (recordingFile.exists()) {
					recordingFile.delete();
				}
				GalveraDeviceLog.error("Live FaceCam stop failed : " + e.getLocalizedMessage());
			}
			// Reset and release run even if stop failed, so the recorder is always freed and the
			// field is nulled.
			try {
				recorder.reset();
			} catch (Exception e) {
				GalveraDeviceLog.error("Live FaceCam reset failed : " + e.getLocalizedMessage());
			}
			try {
				recorder.release();
			} catch (Exception e) {
				GalveraDeviceLog.error("Release failed : " + e.getLocalizedMessage());
			}
			recorder = null;
			recorderOutputFile = null;
		}
	}

	/**
	 * Request recording permission for Live FaceCam. The result is sent to the
	 * listeners as a FACECAM_RECORDING_PERMISSION message.
	 */
	public void requestRecordingPermission() {
		// Runs on a worker thread because it sleeps while polling. The result is delivered on the
		// UI thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Each wait polls once per second for up to 10000 ms, so it makes roughly ten
				// checks. The timer restarts for the second wait.
				final float timeOut = 10000.0f;
				float time = SystemClock.uptimeMillis();
				boolean isNativeInit = GalveraSdkProperties.JNI_STATE == GalveraSdkProperties.GalveraJNIState.INITIALIZED;
				try {
					while (!isNativeInit && (SystemClock.uptimeMillis() - time) < timeOut) {
						Thread.sleep(1000);
						isNativeInit = GalveraSdkProperties.JNI_STATE == GalveraSdkProperties.GalveraJNIState.INITIALIZED;
						GalveraDeviceLog.debug("Galvera Live FaceCam is waiting for native to be initialized");
					}
				} catch (Exception e) {
				}
				// If native never initialized, or audio is unsupported, the permission field keeps
				// its previous value and that value is what gets reported.
				if (isNativeInit) {
					time = SystemClock.uptimeMillis();
					boolean readyForRecording = GalveraNativeBridge.isReadyForRecording();
					if (isAudioRecordingSupported()) {
						try {
							while (!readyForRecording && (SystemClock.uptimeMillis() - time) < timeOut) {
								Thread.sleep(1000);
								readyForRecording = GalveraNativeBridge.isReadyForRecording();
								GalveraDeviceLog.debug("Galvera Live FaceCam is waiting recording to be ready");
							}
						} catch (Exception e) {
						}
						// The grant comes from native support alone, checked after the ready-wait
						// ends, even if the wait timed out.
						recordingPermissionGranted = GalveraNativeBridge.callStaticBooleanMethod(false, "isFaceCamNativeSupported");
					}
				}
				GalveraApplicationLifecycleListener.getCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GalveraApplicationLifecycleListener.sendToListeners(
								GalveraApplicationLifecycleListener.GalveraListenerMessage.FACECAM_RECORDING_PERMISSION,
								new Integer((recordingPermissionGranted == true) ? 1 : 0));
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Returns true if video recording is supported.
	 */
	public boolean isVideoRecordingSupported() {
		// Video also requires audio support, because video recording always adds a camcorder audio
		// source.
		return GalveraDevice.hasCameraPermission() && GalveraDevice.hasFrontCamera() && isAudioRecordingSupported();
	}

	/**
	 * Returns true if audio recording is supported.
	 */
	public boolean isAudioRecordingSupported() {
		return GalveraDevice.hasRecordAudioPermission() && GalveraDevice.hasMicrophone();
	}

	/**
	 * Returns true if audio headphones are plugged in to audio headphone jack.
	 */
	public boolean isHeadPhonesPluggedIn() {
		return GalveraDevice.isWiredHeadsetOn();
	}

	/**
	 * Returns true if Live FaceCam session is running.
	 *
	 * @return true if Live FaceCam session is running
	 */
	public boolean isSessionRunning() {
		return sessionRunning;
	}

	/**
	 * Returns true if Live FaceCam recording permission is granted.
	 *
	 * @return true if Live FaceCam recording permission is granted
	 */
	public boolean isRecordingPermissionGranted() {
		return recordingPermissionGranted;
	}

	/**
	 * Retrieves the peak audio level since the last call in dBFS, i.e.
	 * the audio level of the sample with the maximum amplitude encountered. These power
	 * measurements are logarithmic and the threshold for maximum power is 0 dB.
	 *
	 * Returns -100.0 when audio levels are not monitored or nothing is being recorded.
	 */
	public float getAudioPeakLevel() {
		if (monitorAudioLevels && recorder != null && recording) {
			// Maximum amplitude is on a 16-bit scale, so 32767 gives 0 dB and 3277 gives about -20
			// dB. getMaxAmplitude resets on each call. An amplitude of 0 gives negative infinity
			// rather than -100.
			return (float)(20.0 * Math.log10((float)recorder.getMaxAmplitude() / 32767.0));
		} else {
			return -100.0f;
		}
	}

	/**
	 * Retrieves the audio power level in dBFS. Same value as getAudioPeakLevel.
	 */
	public float getAudioPowerLevel() {
		return getAudioPeakLevel();
	}

	/**
	 * Enables measurement of audio level.
	 *
	 * @param enabled
	 */
	public void setMonitorAudioLevels(boolean enabled) {
		monitorAudioLevels = enabled;
	}

	/**
	 * Returns true if measurement of audio level is enabled.
	 */
	public boolean getMonitorAudioLevels() {
		return monitorAudioLevels;
	}

	/**
	 * Sets Live FaceCam recording mode.
	 *
	 * @param mode
	 */
	public void setRecordingMode(GalveraFaceCamRecordingMode mode) {
		recordingMode = mode;
	}

	/**
	 * Returns the current Live FaceCam recording mode.
	 *
	 * @return Live FaceCam recording mode
	 */
	public GalveraFaceCamRecordingMode getRecordingMode() {
		return recordingMode;
	}

	/**
	 * Sets Live FaceCam audio only mode. In face cam audio only mode only audio will be recorded.
	 *
	 * @param enabled
	 */
	public void setAudioOnly(boolean enabled) {
		audioOnly = enabled;
	}

	 /**
	  * Returns the current face cam audio only mode status.
	  *
	  * @return current face cam audio only mode
	  */
	public boolean getAudioOnly() {
		return audioOnly;
	}

	/**
	 * Sets Live FaceCam visibility. Even if the preview is set not visible, recording can still be active.
	 *
	 * @param visible
	 */
	public void setPreviewVisible(boolean visible) {
		GalveraNativeBridge.setBoolean("faceCamPreviewVisible", visible);
	}

	/**
	 * Returns Live FaceCam visibility.
	 *
	 * @return true if Live FaceCam preview is visible
	 */
	public boolean getPreviewVisible() {
		return GalveraNativeBridge.getBoolean("faceCamPreviewVisible", true);
	}

	/**
	 * Sets the side width of Live FaceCam preview.
	 *
	 * @param width
	 */
	public void setPreviewSideWidth(int width) {
		GalveraNativeBridge.setInt("faceCamPreviewSideWidth", width);
	}

	/**
	 * Returns the side width of Live FaceCam preview.
	 *
	 * @return width of the square Live FaceCam preview window
	 */
	public int getPreviewSideWidth() {
		return GalveraNativeBridge.getInt("faceCamPreviewSideWidth", 256);
	}

	/**
	 * Sets the border width of Live FaceCam preview.
	 *
	 * @param width
	 */
	public void setPreviewBorderWidth(int width) {
		GalveraNativeBridge.setInt("faceCamPreviewBorderWidth", width);
	}

	/**
	 * Returns the border width of Live FaceCam preview.
	 *
	 * @return border width of Live FaceCam preview
	 */
	public int getPreviewBorderWidth() {
		return GalveraNativeBridge.getInt("faceCamPreviewBorderWidth", 2);
	}

	/**
	 * Sets the X position of Live FaceCam preview relative to the preview origin corner.
	 *
	 * @param x
	 */
	public void setPreviewPositionX(int x) {
		GalveraNativeBridge.setInt("faceCamPreviewPositionX", x);
	}

	/**
	 * Returns the X position of Live FaceCam preview.
	 *
	 * @return X position of Live FaceCam preview relative to the preview origin corner
	 */
	public int getPreviewPositionX() {
		return GalveraNativeBridge.getInt("faceCamPreviewPositionX", 64);
	}

	/**
	 * Sets the Y position of Live FaceCam preview relative to the preview origin corner.
	 *
	 * @param y
	 */
	public void setPreviewPositionY(int y) {
		GalveraNativeBridge.setInt("faceCamPreviewPositionY", y);
	}

	/**
	 * Returns the Y position of Live FaceCam preview.
	 *
	 * @return Y position of Live FaceCam preview relative to the preview origin corner
	 */
	public int getPreviewPositionY() {
		return GalveraNativeBridge.getInt("faceCamPreviewPositionY", 64);
	}

	/**
	 * Sets the Live FaceCam preview corner where the X and Y position offsets are relative to.
	 *
	 * @param origin
	 */
	public void setPreviewOrigin(GalveraFaceCamPreviewOrigin origin) {
		GalveraNativeBridge.setInt("faceCamPreviewOrigin", previewOriginToInt(origin));
		// The corner is only written to session metadata while recording. Otherwise it is picked
		// up at the next recording start.
		if (recording && currentSession != null) {
			saveOriginToClientData(getPreviewOrigin(), currentSession);
		}
	}

	/**
	 * Returns the Live FaceCam preview corner where the X and Y position offsets are relative to.
	 *
	 * @return Origin corner for Live FaceCam preview
	 */
	public GalveraFaceCamPreviewOrigin getPreviewOrigin() {
		// The default 0 maps to TOP_LEFT.
		int origin = GalveraNativeBridge.getInt("faceCamPreviewOrigin", 0);
		return intToPreviewOrigin(origin);
	}

	/**
	 * Sets the color of the the Live FaceCam preview border.
	 *
	 * @param color
	 */
	public void setPreviewBorderColor(GalveraFaceCamColor color) {
		GalveraNativeBridge.setFloatArray("faceCamPreviewBorderColor", new float[] { color.r, color.g, color.b, color.a });
	}

	/**
	 * Returns the color of the the Live FaceCam preview border.
	 *
	 * @return Live FaceCam preview border color
	 */
	public GalveraFaceCamColor getPreviewBorderColor() {
		// White opaque is the fallback if native leaves the array untouched.
		float borderColorArray[] = { 1.0f, 1.0f, 1.0f, 1.0f };
		GalveraNativeBridge.getFloatArray("faceCamPreviewBorderColor", borderColorArray);
		return new GalveraFaceCamColor(borderColorArray[0], borderColorArray[1], borderColorArray[2], borderColorArray[3]);
	}

	/**
	 * Sets a GL texture id to render Live FaceCam preview into.
	 *
	 * @param textureId
	 */
	public void setTargetTextureId(int textureId) {
		GalveraNativeBridge.setInt("faceCamTargetTextureId", textureId);
	}

	/**
	 * Returns GL texture id previously set by setTargetTextureId. Will be 0 in case no texture id has been set.
	 *
	 * @return GL texture id that that Live FaceCam preview should render into
	 */
	public int getTargetTextureId() {
		return GalveraNativeBridge.getInt("faceCamTargetTextureId", 0);
	}

	/**
	 * Sets width of the GL texture that is assigned via setTargetTextureId.
	 *
	 * @param textureWidth
	 */
	public void setTargetTextureWidth(int textureWidth) {
		GalveraNativeBridge.setInt("faceCamTargetTextureWidth", textureWidth);
	}

	/**
	 * Returns width of the GL texture that was previously assigned to setTargetTextureWidth.
	 * Will be 0 in case no size has been assigned for the texture.
	 *
	 * @return width of the GL texture previously assigned via setTargetTextureWidth
	 */
	public int getTargetTextureWidth() {
		return GalveraNativeBridge.getInt("faceCamTargetTextureWidth", 0);
	}

	/**
	 * Sets height of the GL texture that is assigned via setTargetTextureId.
	 *
	 * @param textureHeight
	 */
	public void setTargetTextureHeight(int textureHeight) {
		GalveraNativeBridge.setInt("faceCamTargetTextureHeight", textureHeight);
	}

	/**
	 * Returns height of the GL texture that was previously assigned to setTargetTextureHeight.
	 * Will be 0 in case no size has been assigned for the texture.
	 *
	 * @return height of the GL texture previously assigned via setTargetTextureHeight
	 */
	public int getTargetTextureHeight() {
		return GalveraNativeBridge.getInt("faceCamTargetTextureHeight", 0);
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/**
	 * Computes both the preview rotation and the recorder orientation hint from the sensor
	 * orientation and the display rotation.
	 */
	private void setCameraDisplayOrientation(Activity activity,
			Camera.CameraInfo info, Camera camera) {
		try {
			if (activity != null) {
				int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
				int degrees = 0;
				switch (rotation) {
					case Surface.ROTATION_0: degrees = 0; break;
					case Surface.ROTATION_90: degrees = 90; break;
					case Surface.ROTATION_180: degrees = 180; break;
					case Surface.ROTATION_270: degrees = 270; break;
				}
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					// For the front camera, with sensor 270 and display rotation 0, the video hint
					// is 270 and the mirrored display value is (360 - 270) % 360 = 90.
					displayOrientationHintNew = (info.orientation + degrees) % 360;
					videoOrientationHintNew = displayOrientationHintNew;
					// Front camera preview is mirrored
					displayOrientationHintNew = (360 - displayOrientationHintNew) % 360;
				} else {
					// For the back camera, adding 360 keeps the result non-negative. With sensor
					// 90 and rotation 270, (90 - 270 + 360) % 360 = 180.
					displayOrientationHintNew = (info.orientation - degrees + 360) % 360;
					videoOrientationHintNew = displayOrientationHintNew;
				}
				camera.setDisplayOrientation(displayOrientationHintNew);
			}
		} catch (RuntimeException e) {
			GalveraDeviceLog.debug("Galvera Live FaceCam failed to set display orientation.");
		}
	}

	// Helpers
	public static int previewOriginToInt(GalveraFaceCamPreviewOrigin origin) {
		// These integers are what native stores under faceCamPreviewOrigin, so they must match
		// intToPreviewOrigin.
		int retVal = 0;
		switch (origin) {
			case TOP_LEFT:
				retVal = 0;
				break;
			case TOP_RIGHT:
				retVal = 1;
				break;
			case BOTTOM_LEFT:
				retVal = 2;
				break;
			case BOTTOM_RIGHT:
				retVal = 3;
				break;
		}
		return retVal;
	}
	
	public static GalveraFaceCamPreviewOrigin intToPreviewOrigin(int origin) {
		// Unknown values fall back to TOP_LEFT.
		GalveraFaceCamPreviewOrigin retVal = GalveraFaceCamPreviewOrigin.TOP_LEFT;
		switch (origin) {
			case 0:
				retVal = GalveraFaceCamPreviewOrigin.TOP_LEFT;
				break;
			case 1:
				retVal = GalveraFaceCamPreviewOrigin.TOP_RIGHT;
				break;
			case 2:
				retVal = GalveraFaceCamPreviewOrigin.BOTTOM_LEFT;
				break;
			case 3:
				retVal = GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT;
				break;
		}
		return retVal;
	}

	public static int recordingModeToInt(GalveraFaceCamRecordingMode mode) {
		// RECORD_AUDIO is 0 and RECORD_VIDEO is 1. This is not the enum's declaration order, so
		// the values must stay in step with intToRecordingMode.
		int retVal = 1;
		switch (mode) {
			case RECORD_VIDEO:
				retVal = 1;
				break;
			case RECORD_AUDIO:
				retVal = 0;
				break;
			case PASS_THROUGH:
				retVal = 2;
				break;
		}
		return retVal;
	}

	public static GalveraFaceCamRecordingMode intToRecordingMode(int mode) {
		// Unknown values fall back to RECORD_VIDEO.
		GalveraFaceCamRecordingMode retVal = GalveraFaceCamRecordingMode.RECORD_VIDEO;
		switch (mode) {
			case 0:
				retVal = GalveraFaceCamRecordingMode.RECORD_AUDIO;
				break;
			case 1:
				retVal = GalveraFaceCamRecordingMode.RECORD_VIDEO;
				break;
			case 2:
				retVal = GalveraFaceCamRecordingMode.PASS_THROUGH;
				break;
		}
		return retVal;
	}

	public static void saveOriginToClientData(GalveraFaceCamPreviewOrigin origin, GalveraSession session) {
		if (session != null) {
			String originString = originToString(origin);
			if (originString != null) {
				try {
					// This replaces the whole client metadata object with one that holds only
					// camera_corner.
					JSONObject metadata = new JSONObject();
					metadata.put("camera_corner", originString);
					session.setClientMetadata(metadata);
				} catch (Exception e) {
				}
			}
		}
	}

	public static GalveraFaceCamPreviewOrigin loadOriginFromClientData() {
		GalveraFaceCamPreviewOrigin origin = GalveraFaceCamPreviewOrigin.TOP_LEFT;
		GalveraSession session = GalveraSessionManager.getCurrentOrLastSession();
		if (session != null) {
			JSONObject metadata = session.getClientMetadata();
			if (metadata != null && metadata.has("camera_corner")) {
				String originString = null;
				try {
					// A camera_corner value that is not a string throws ClassCastException, which
					// is not caught here.
					originString = (String) metadata.get("camera_corner");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (originString != null) {
					origin = stringToOrigin(originString);
				}
			}
		}
		return origin;
	}

	/**
	 * Matching is exact and case-sensitive. Null or unknown strings give TOP_LEFT.
	 */
	public static GalveraFaceCamPreviewOrigin stringToOrigin(String origin) {
		GalveraFaceCamPreviewOrigin result = GalveraFaceCamPreviewOrigin.TOP_LEFT;
		if (origin != null) {
			if (origin.equals("BottomLeft")) {
				result = GalveraFaceCamPreviewOrigin.BOTTOM_LEFT;
			} else if (origin.equals("BottomRight")) {
				result = GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT;
			} else if (origin.equals("TopLeft")) {
				result = GalveraFaceCamPreviewOrigin.TOP_LEFT;
			} else if (origin.equals("TopRight")) {
				result = GalveraFaceCamPreviewOrigin.TOP_RIGHT;
			}
		}
		return result;
	}

	public static String originToString(GalveraFaceCamPreviewOrigin origin) {
		String originString;
		switch (origin) {
			case TOP_LEFT:
				originString = "TopLeft";
				break;
			case TOP_RIGHT:
				originString = "TopRight";
				break;
			case BOTTOM_LEFT:
				originString = "BottomLeft";
				break;
			case BOTTOM_RIGHT:
				originString = "BottomRight";
				break;
			// Reached only for enum values added beyond these four. Callers skip saving on null.
			default:
				originString = null;
				break;
		}
		return originString;
	}

	/**
	 * For 640x480, the landscape form gives 640/480 ≈ 1.333 and the portrait form gives 0.75. A
	 * zero side yields infinity or NaN.
	 */
	public static float calculateAspectRatio(int width, int height, boolean landscape) {
		if (landscape) {
			return (float)Math.max(width, height) / (float)Math.min(width, height);
		} else {
			return (float)Math.min(width, height) / (float)Math.max(width, height);
		}
	}
}
