/*
 * Checks GalveraDeviceIdentification's raw Android ID and its hashed form, first without any host
 * activity and then after the id is set through one.
 */
package com.galvera.Galvera.device;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.provider.Settings;

import com.galvera.Galvera.GalveraTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalveraDeviceIdentificationTest {

	@Test
	public void androidIdIsReadFromTheActivityAndHashedInLowerCase() {
		// With no activity, the raw id falls back to "unknown".
		assertEquals("unknown", GalveraDeviceIdentification.getNonMD5AndroidId());
		// the fallback's hash is not kept
		assertEquals("ad921d60486366258809553a3db49a4a", GalveraDeviceIdentification.getAndroidId());

		Activity activity = GalveraTestSupport.startHostActivity();
		// The id is written through the activity's content resolver, which is where the class
		// reads it from.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

		assertEquals("9774d56d682e549c", GalveraDeviceIdentification.getNonMD5AndroidId());
		// The hash is 32 lowercase hex characters and reflects the newly set id, not the fallback.
		assertEquals("cf95dc53f383f9a836fd749f3ef439cd", GalveraDeviceIdentification.getAndroidId());
	}
}
