package com.galvera.Galvera.data.session;

import com.galvera.Galvera.data.GalveraFileUtils;
import com.galvera.Galvera.device.GalveraDeviceLog;

import java.io.File;
import java.util.ArrayList;

/**
 * Owns the session of this run. Sessions live in their own directories under the sessions
 * directory; anything found there at start-up was left by an earlier run.
 */
public class GalveraSessionManager {

	/**
	 * Shared by every session, and only touched inside the class's synchronized methods.
	 */
	private static final ArrayList<IGalveraSessionListener> listeners = new ArrayList<IGalveraSessionListener>();
	private static GalveraSession currentSession;

	/**
	 * Sessions left by an earlier run are restored and cleaned first, then the session of this run
	 * is opened. A second call keeps the open session.
	 */
	public static synchronized void init() {
		// Runs before openSession on the first call, so the new session's directory is never among
		// those cleaned.
		cleanStoredSessions();
		if (currentSession == null) {
			openSession();
		}
	}

	/**
	 * The listener is attached to every session opened from now on, and to the open one.
	 */
	public static synchronized void addSessionListener(IGalveraSessionListener listener) {
		listeners.add(listener);
		if (currentSession != null) {
			currentSession.addSessionListener(listener);
		}
	}

	/**
	 * The open session, or the last one opened once it was closed. Null before init().
	 */
	public static synchronized GalveraSession getCurrentOrLastSession() {
		return currentSession;
	}

	public static String getSessionsDirectory() {
		return GalveraFileUtils.getSessionsRootDirectory();
	}

	/**
	 * A restored session cleans itself when it finds its data.json. A directory without one is
	 * cleaned here, so nothing of an earlier run stays on disk.
	 */
	private static void cleanStoredSessions() {
		File[] sessionDirectories = GalveraFileUtils.getFileHandleFor(getSessionsDirectory()).listFiles();
		// listFiles gives null when the directory is missing or can't be read.
		if (sessionDirectories == null) {
			return;
		}
		for (File sessionDirectory : sessionDirectories) {
			String id = sessionDirectory.getName();
			// Plain files are skipped, and so is the open session when init is called again.
			if (!sessionDirectory.isDirectory() || (currentSession != null && currentSession.getId().equals(id))) {
				continue;
			}
			GalveraDeviceLog.debug("Cleaning stored session " + id);
			GalveraSession storedSession = new GalveraSession(id);
			if (!storedSession.isCleaned()) {
				storedSession.clean();
			}
		}
	}

	private static void openSession() {
		GalveraSession session = new GalveraSession();
		currentSession = session;
		// Every listener is attached before any hears onOpen, so a listener acting on onOpen finds
		// the others already on the session.
		for (IGalveraSessionListener listener : listeners) {
			session.addSessionListener(listener);
		}
		for (IGalveraSessionListener listener : listeners) {
			listener.onOpen(session);
		}
	}
}
