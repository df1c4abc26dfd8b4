package com.galvera.Galvera.device;

import android.util.Log;

/**
 * The SDK's log, written to the system log under one tag.
 */
public class GalveraDeviceLog {

	private static final String TAG = "Galvera";

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void warning(String message) {
		Log.w(TAG, message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}

	/**
	 * Logs the method that called this one.
	 */
	public static void entered() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// getStackTrace's own frames come first, so the caller is found by searching for
		// "entered", not at a fixed depth. If no frame matches, nothing is logged.
		for (int i = 0; i < stack.length - 1; i++) {
			if (stack[i].getMethodName().equals("entered")) {
				StackTraceElement caller = stack[i + 1];
				debug("Entered " + caller.getClassName() + "." + caller.getMethodName());
				return;
			}
		}
	}
}
