/*
 * Checks how GalveraBuild treats the host's signing certificate. A debug certificate replaces the
 * release signature set by startHostActivity, so the build counts as unsigned and initGalvera
 * shows an expiry dialog on the main thread. The release certificate counts as signed and never
 * expired, and it yields a known key hash and installer name.
 */
package com.galvera.Galvera.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.galvera.Galvera.GalveraImpl;
import com.galvera.Galvera.GalveraTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GalveraBuildTest {

	// A certificate made with keytool for "CN=Android Debug,O=Android,C=US".
	private static final String DEBUG_CERTIFICATE = "MIIBhzCCAS2gAwIBAgIIb0x9UAKm7UQwCgYIKoZIzj0EAwIwNzELMAkGA1UEBhMCVVMxEDAOBgNVBAoTB0FuZHJvaWQxFjAU"
			+ "BgNVBAMTDUFuZHJvaWQgRGVidWcwIBcNMjYxMjEyMDY0NDU3WhgPMjA1NDA0MjkwNjQ0NTdaMDcxCzAJBgNVBAYTAlVTMRAw"
			+ "DgYDVQQKEwdBbmRyb2lkMRYwFAYDVQQDEw1BbmRyb2lkIERlYnVnMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEi/PZmPur"
			+ "g27nhcMrXN26lUGWNjG5Q+2IUwwZOG79D37K4ALfDuJBRrcro5N/xDWNc+5GOKiycIm3GqujucgEbKMhMB8wHQYDVR0OBBYE"
			+ "FMjI9ow899QfQZlsWov4tj6jYdSeMAoGCCqGSM49BAMCA0gAMEUCIFEzXFFPNVMPXbwPwJrAw2gtT5TwrFm4aE/PNoRduE6l"
			+ "AiEAip7/ouGeuO5zxSoUJfFJo8HxXktgCCZm4A4nvKal5GY=";

	@Test
	public void debugSignedBuildPastItsExpirationShowsTheExpiryDialogOnInit() {
		Activity activity = GalveraTestSupport.startHostActivity();
		// Signing again after the activity has started replaces the installed package info, so the
		// checks below see the debug certificate.
		GalveraTestSupport.signHostApplication(DEBUG_CERTIFICATE);
		assertFalse(GalveraBuild.isSigned(activity));
		assertFalse(GalveraBuild.isCurrentApplicationSigned());

		// No listener is passed. The dialog is posted to the main looper, so the looper is idled
		// before the test looks for it.
		new GalveraImpl().initGalvera(null, activity);
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("This build has expired, please upgrade",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void releaseSignedApplicationIsSignedNeverExpiresAndKnowsItsInstallerAndKeyHash() {
		Activity activity = GalveraTestSupport.startHostActivity();
		// The installer is set through the package manager so that getInstallerPackageName has a
		// value to return.
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");

		assertTrue(GalveraBuild.isSigned(activity));
		assertTrue(GalveraBuild.isCurrentApplicationSigned());
		assertFalse(GalveraBuild.isBuildExpired());
		assertEquals("com.android.vending", GalveraBuild.getInstallerPackageName(activity));
		// The key hash GalveraBuild is expected to produce for the release certificate.
		assertEquals("Ju6l6kyDVr1amQQdZk27goP8XVE=", GalveraBuild.getSigningKeyHash(activity));
	}
}
