package com.galvera.Galvera;

/**
 * The host application's listener, given to initGalvera.
 */
public interface IGalveraListener {

	/**
	 * 1 when recording can be used in this run, 0 when it is disabled.
	 */
	void onGalveraReadyForRecording(int enabled);

	/**
	 * Both recording calls reach every registered listener on the thread that sends them.
	 */
	void onGalveraRecordingStarted();

	void onGalveraRecordingStopped();

	void onGalveraFaceCamSessionStarted();

	void onGalveraFaceCamSessionStopped();

	/**
	 * 1 when face cam recording was granted, 0 otherwise.
	 */
	void onGalveraFaceCamRecordingPermission(int granted);
}
