package com.galvera.Galvera;

/**
 * What the face cam records: the microphone alone, the camera with sound, or nothing.
 */
public enum GalveraFaceCamRecordingMode {
	RECORD_AUDIO,
	RECORD_VIDEO,
	PASS_THROUGH,
}
