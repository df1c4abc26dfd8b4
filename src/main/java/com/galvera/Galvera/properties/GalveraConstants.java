package com.galvera.Galvera.properties;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Named settings of the SDK, read from galvera.properties beside this class; a system property of
 * the same name wins, so the API URL can point at this machine.
 */
public class GalveraConstants {

	/**
	 * Null until the first getKey call; guarded by the synchronized getter, which fills it once.
	 */
	private static Properties constants = null;

	public static synchronized String getKey(String key) {
		if (constants == null) {
			constants = new Properties();
			// A missing resource or a read error leaves the table empty, so only system properties
			// can answer.
			try (InputStream in = GalveraConstants.class.getResourceAsStream("galvera.properties")) {
				if (in != null) {
					constants.load(in);
				}
			} catch (IOException e) {
			}
		}
		// A system property of the same name wins; null when neither source has the key.
		return System.getProperty(key, constants.getProperty(key));
	}

	public static Handler getHandlerForMainThread() {
		return new Handler(Looper.getMainLooper());
	}
}
