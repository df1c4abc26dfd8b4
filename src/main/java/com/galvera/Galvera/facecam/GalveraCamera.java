package com.galvera.Galvera.facecam;

import android.hardware.Camera;

import com.galvera.Galvera.device.GalveraDeviceLog;

import java.util.List;

/**
 * Finds and opens the front camera for the live face cam and picks its sizes.
 */
@SuppressWarnings("deprecation")
public class GalveraCamera {

	/**
	 * Opens the first camera facing front and copies its description into info. Returns null
	 * when there is none, or when it cannot be opened (held by another app, no permission).
	 */
	public static Camera getFrontCameraInstance(Camera.CameraInfo info) {
		// One CameraInfo is reused and overwritten for every camera.
		Camera.CameraInfo candidate = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			try {
				// A camera whose info can't be read is skipped, not treated as the end of the
				// search.
				Camera.getCameraInfo(i, candidate);
			} catch (RuntimeException e) {
				continue;
			}
			if (candidate.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				try {
					// The first front camera found is the one opened; if it fails, later front
					// cameras are not tried.
					Camera camera = Camera.open(i);
					// Fields are copied one by one into the caller's object, and only when a
					// camera was opened.
					if (camera != null && info != null) {
						info.facing = candidate.facing;
						info.orientation = candidate.orientation;
						info.canDisableShutterSound = candidate.canDisableShutterSound;
					}
					return camera;
				} catch (RuntimeException e) {
					GalveraDeviceLog.error("Failed to open front camera " + i + ": " + e.getLocalizedMessage());
					return null;
				}
			}
		}
		GalveraDeviceLog.debug("No front camera found");
		return null;
	}

	/**
	 * The supported size nearest width x height: the preview sizes when preview is true, else the
	 * video sizes (the preview sizes when the camera lists no separate video sizes). Nearest is
	 * the smallest sum of the width and height differences; null when the camera lists no size.
	 */
	public static Camera.Size getSupportedVideoSize(Camera camera, int width, int height, boolean preview) {
		Camera.Parameters params = camera.getParameters();
		// getSupportedVideoSizes gives null when the camera has no separate video sizes, and the
		// preview sizes are used instead.
		List<Camera.Size> sizes = preview ? null : params.getSupportedVideoSizes();
		if (sizes == null) {
			sizes = params.getSupportedPreviewSizes();
		}
		Camera.Size best = null;
		int bestDistance = Integer.MAX_VALUE;
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				// Asked for 1280x720, the size 1280x960 is 240 away and 1024x768 is 304 away.
				int distance = Math.abs(size.width - width) + Math.abs(size.height - height);
				// Strictly smaller, so of two equally near sizes the first listed wins.
				if (distance < bestDistance) {
					best = size;
					bestDistance = distance;
				}
			}
		}
		return best;
	}
}
