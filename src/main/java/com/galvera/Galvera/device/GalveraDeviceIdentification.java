/*
 * Supplies a device identifier built from the Android Secure settings ANDROID_ID, either plain or
 * run through GalveraUtils.Md5 and lowercased, each cached in a static field once a real ID is
 * read. The plain getter falls back to the literal "unknown" when there is no current activity or
 * the lookup throws. The hashed getter then processes that literal without caching it, and returns
 * "unknown" itself only if the Md5 call throws.
 */
package com.galvera.Galvera.device;

import android.annotation.SuppressLint;
import android.provider.Settings;

import com.galvera.Galvera.GalveraUtils;
import com.galvera.Galvera.communication.GalveraApplicationLifecycleListener;

public class GalveraDeviceIdentification {

	private static String _clearAndroidId = null;
	private static String _androidId = null;
	
	public static String getNonMD5AndroidId() {
		// Without a current activity nothing is cached, so a later call retries the lookup.
		if(_clearAndroidId == null && GalveraApplicationLifecycleListener.getCurrentActivity() != null){
				try {
					_clearAndroidId = Settings.Secure.getString(GalveraApplicationLifecycleListener.getCurrentActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
				} catch (Exception e) {
					_clearAndroidId = null;
					GalveraDeviceLog.debug("Problems fetching androidId: " + e.getMessage());
				}
		}
		return _clearAndroidId != null ? _clearAndroidId : deprecatedValue();
	}

	@SuppressLint("DefaultLocale")
	public static String getAndroidId() {
		
		// Only the real ID's hash is cached; the "unknown" fallback's is returned and the ID is
		// looked up again on the next call.
		if(_androidId == null){
				try {
					String androidId = GalveraUtils.Md5(getNonMD5AndroidId()).toLowerCase();
					if (_clearAndroidId == null) {
						return androidId;
					}
					_androidId = androidId;
				} catch (Exception e) {
					_androidId = null;
					GalveraDeviceLog.debug("Problems fetching androidId: " + e.getMessage());
				}
		}
		
		return _androidId != null ? _androidId : deprecatedValue();
	}

	public static String deprecatedValue() {
		return "unknown";
	}
	
}
