package com.galvera.Galvera.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;

import com.galvera.Galvera.communication.GalveraApplicationLifecycleListener;

/**
 * What the device offers the live face cam: permissions, microphone, front camera and headset.
 * Every answer comes from the current activity's context, and is false without an activity.
 */
public class GalveraDevice {

	public static boolean hasRecordAudioPermission() {
		return hasPermission(Manifest.permission.RECORD_AUDIO);
	}

	public static boolean hasCameraPermission() {
		return hasPermission(Manifest.permission.CAMERA);
	}

	public static boolean hasMicrophone() {
		return hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}

	/**
	 * The feature flag is enough on most devices; otherwise a camera that reports itself as
	 * facing front counts.
	 */
	@SuppressWarnings("deprecation")
	public static boolean hasFrontCamera() {
		// Both hasSystemFeature and the activity checks give false without an activity, so the
		// camera list is asked next.
		if (hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			return true;
		}
		// Camera info can throw on some devices; that counts as no front camera, with the reason
		// logged.
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// One CameraInfo is reused and overwritten for each camera.
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					return true;
				}
			}
		} catch (RuntimeException e) {
			GalveraDeviceLog.debug("Camera info not available: " + e.getLocalizedMessage());
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	public static boolean isWiredHeadsetOn() {
		Activity activity = GalveraApplicationLifecycleListener.getCurrentActivity();
		if (activity == null) {
			return false;
		}
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// getSystemService can return null, which counts as no headset.
		return audioManager != null && audioManager.isWiredHeadsetOn();
	}

	private static boolean hasPermission(String permission) {
		Activity activity = GalveraApplicationLifecycleListener.getCurrentActivity();
		// Granted either to this app or to the process calling into it.
		return activity != null && activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	private static boolean hasSystemFeature(String feature) {
		Activity activity = GalveraApplicationLifecycleListener.getCurrentActivity();
		return activity != null && activity.getPackageManager().hasSystemFeature(feature);
	}
}
