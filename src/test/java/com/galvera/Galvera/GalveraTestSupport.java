/*
 * Sets up what the SDK expects from a host app under Robolectric and supplies a polling wait.
 * startHostActivity installs a package signed with the release certificate, builds and resumes a
 * plain Activity, and registers it with the lifecycle listener. A test that needs another
 * signature calls signHostApplication afterwards to replace the installed package info. waitUntil
 * runs queued main-looper work while a test waits, so callbacks posted to the main thread can
 * arrive.
 */
package com.galvera.Galvera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.util.Base64;

import com.galvera.Galvera.communication.GalveraApplicationLifecycleListener;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host application's part in tests: a release-signed game with a resumed activity, and waiting
 * while the main looper runs.
 */
public class GalveraTestSupport {

	// A certificate made with keytool for "CN=Galvera Game,O=Galvera,C=FI".
	public static final String RELEASE_CERTIFICATE = "MIIBhTCCASygAwIBAgIJAPcF+831+LZ8MAoGCCqGSM49BAMCMDYxCzAJBgNVBAYTAkZJMRAwDgYDVQQKEwdHYWx2ZXJhMRUw"
			+ "EwYDVQQDEwxHYWx2ZXJhIEdhbWUwIBcNMjYxMjEyMDY0NDU5WhgPMjA1NDA0MjkwNjQ0NTlaMDYxCzAJBgNVBAYTAkZJMRAw"
			+ "DgYDVQQKEwdHYWx2ZXJhMRUwEwYDVQQDEwxHYWx2ZXJhIEdhbWUwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAATeEAfSjEZC"
			+ "wneVKsd6m2nkJR360hT7bOplUTxNJALJPhEjtrM8oJS7v3bmZEXmX6nkyycoKRXAx3Momi9EZ4YPoyEwHzAdBgNVHQ4EFgQU"
			+ "jsXofqDh21adzS+wO0B8arjfYvEwCgYIKoZIzj0EAwIDRwAwRAIgC6ng7Xy/2a6gI0AdMBu8XwnqqhcGL+GmElevGU0D9n4C"
			+ "IEf8Efr7hx0R0SvVt/QommJ5AnYJ3L3PnJrzpwCkoACq";

	/**
	 * Installs package info for the application's own package with a single signature built from
	 * the Base64 certificate, so the SDK's signature checks read this certificate.
	 */
	public static void signHostApplication(String certificate) {
		Application application = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = application.getPackageName();
		info.signatures = new Signature[] { new Signature(Base64.decode(certificate, Base64.DEFAULT)) };
		shadowOf(application.getPackageManager()).installPackage(info);
	}

	public static Activity startHostActivity() {
		signHostApplication(RELEASE_CERTIFICATE);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GalveraApplicationLifecycleListener.addHostApplicationActivity(activity, null);
		return activity;
	}

	/**
	 * Checks the condition, then idles the main looper and sleeps 10 ms before checking again. It
	 * throws AssertionError at the first check after the deadline; with a timeoutMs of 5000, that
	 * check comes just over 5 seconds after the call.
	 */
	public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out after " + timeoutMs + " ms");
			}
			// Runs the tasks queued on the main looper, so callbacks the condition depends on can
			// arrive.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * The game's listener: adds what it hears to the given list, as text.
	 */
	public static class HeardListener implements IGalveraListener {
		/**
		 * The caller's list, appended to in callback order; callers that poll it while callbacks
		 * arrive pass a thread-safe list.
		 */
		private final List<String> heard;

		public HeardListener(List<String> heard) {
			this.heard = heard;
		}

		/**
		 * The text includes the int argument: enabled 1 gives "ready for recording 1", which the
		 * tests compare word for word.
		 */
		public void onGalveraReadyForRecording(int enabled) { heard.add("ready for recording " + enabled); }
		public void onGalveraRecordingStarted() { heard.add("recording started"); }
		public void onGalveraRecordingStopped() { heard.add("recording stopped"); }
		public void onGalveraFaceCamSessionStarted() { heard.add("face cam session started"); }
		public void onGalveraFaceCamSessionStopped() { heard.add("face cam session stopped"); }
		public void onGalveraFaceCamRecordingPermission(int granted) { heard.add("face cam permission " + granted); }
	}
}
