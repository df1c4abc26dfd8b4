/*
 * Callback reporting how a session-item trim ended: completion with the saved file path, or
 * failure with its exception.
 */
package com.galvera.Galvera.data.session;

public interface IGalveraSessionItemTrimListener {

	void onSessionItemTrimCompleted(GalveraSession recordingSession, GalveraSessionItemIdentifier fromItemIdentifier, String savePath);
	
	void onSessionItemTrimFailed(GalveraSession recordingSession, GalveraSessionItemIdentifier fromItemIdentifier, Exception ex);
}
