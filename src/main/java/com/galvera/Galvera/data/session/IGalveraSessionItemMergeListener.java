/*
 * Callback reporting how a session-item merge ended: completion with the resulting file path, or
 * failure with its exception.
 */
package com.galvera.Galvera.data.session;

public interface IGalveraSessionItemMergeListener {

	void onSessionItemsMergeCompleted(GalveraSession recordingSession, GalveraSessionItemIdentifier fromItemIdentifier, String recordingFilePath);
	
	void onSessionItemsMergeFailed(GalveraSession recordingSession, GalveraSessionItemIdentifier fromItemIdentifier, Exception ex);
}
