/*
 * Callback set of six session events, each passing the affected session: recording start and stop,
 * open, close, clean and update.
 */
package com.galvera.Galvera.data.session;

/**
 * Receives lifecycle and recording events for an GalveraSession.
 */
public interface IGalveraSessionListener {
	
	void onRecordingStarted(GalveraSession reference);

	void onRecordingStopped(GalveraSession reference);

    void onOpen(GalveraSession reference);

    void onClose(GalveraSession reference);

    void onClean(GalveraSession reference);

    void onUpdate(GalveraSession reference);

}
