package com.galvera.Galvera;

/**
 * The SDK's static entry; each call goes to one GalveraImpl, created on first use.
 */
public class Galvera {

	private static GalveraImpl impl = null;

	/**
	 * Synchronized so that concurrent first calls create only one GalveraImpl.
	 */
	private static synchronized GalveraImpl getImpl() {
		if (impl == null) {
			impl = new GalveraImpl();
		}
		return impl;
	}

	public static boolean isRecording() {
		return getImpl().isRecording();
	}

	public static void startRecording() {
		getImpl().startRecording();
	}

	public static void stopRecording() {
		getImpl().stopRecording();
	}
}
