package com.galvera.Galvera.communication;

import com.galvera.Galvera.device.GalveraDeviceLog;
import com.galvera.Galvera.properties.GalveraSdkProperties;
import com.galvera.Galvera.properties.GalveraSdkProperties.GalveraJNIState;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The key store shared with the native recording engine, and the calls into it by name.
 *
 * Every call takes requireInitialized: when true the call is made only once native init has
 * finished (JNI_STATE INITIALIZED), otherwise whenever the library is loaded. A void call also takes
 * async: when true it runs on the engine's own thread, in the order the calls were made, and
 * returns at once. With no library loaded the calls return false / 0 and do nothing.
 */
public class GalveraNativeBridge {

	public interface IGalveraNativeBridgeKeyChangeListener {
		void onKeyChanged(String key, Object value);
	}

	private static final Map<String, Object> store = Collections.synchronizedMap(new HashMap<String, Object>());
	private static final CopyOnWriteArrayList<IGalveraNativeBridgeKeyChangeListener> keyChangeListeners = new CopyOnWriteArrayList<IGalveraNativeBridgeKeyChangeListener>();
	/**
	 * One thread, so async calls run one at a time in call order; a daemon, so it never keeps the
	 * process alive.
	 */
	private static final ExecutorService engineThread = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "GalveraEngine");
		thread.setDaemon(true);
		return thread;
	});

	private static native boolean nativeCallBoolean(String method);
	private static native int nativeCallInt(String method);
	private static native void nativeCallVoid(String method);
	private static native void nativeKeyChanged(String key);

	private static boolean canCallNative(boolean requireInitialized) {
		GalveraJNIState state = GalveraSdkProperties.JNI_STATE;
		// INITIALIZED allows every call, LOADED allows only calls that don't require init, and any
		// other state allows none.
		return state == GalveraJNIState.INITIALIZED || (!requireInitialized && state == GalveraJNIState.LOADED);
	}

	public static boolean callStaticBooleanMethod(boolean requireInitialized, String method) {
		if (canCallNative(requireInitialized)) {
			try {
				return nativeCallBoolean(method);
			} catch (UnsatisfiedLinkError e) {
				GalveraDeviceLog.error("Native call " + method + " failed: " + e.getMessage());
			}
		}
		return false;
	}

	public static int callStaticIntMethod(boolean requireInitialized, String method) {
		if (canCallNative(requireInitialized)) {
			try {
				return nativeCallInt(method);
			} catch (UnsatisfiedLinkError e) {
				GalveraDeviceLog.error("Native call " + method + " failed: " + e.getMessage());
			}
		}
		return 0;
	}

	public static void callStaticVoidMethod(boolean async, boolean requireInitialized, final String method) {
		if (canCallNative(requireInitialized)) {
			Runnable call = () -> {
				try {
					nativeCallVoid(method);
				} catch (UnsatisfiedLinkError e) {
					GalveraDeviceLog.error("Native call " + method + " failed: " + e.getMessage());
				}
			};
			if (async) {
				// The call may still be pending when this returns, so the caller can't count on
				// its effect yet.
				engineThread.execute(call);
			} else {
				call.run();
			}
		}
	}

	public static boolean isReadyForRecording() {
		return getBoolean("readyForRecording", false);
	}

	public static void addKeyChangeListener(IGalveraNativeBridgeKeyChangeListener listener) {
		keyChangeListeners.addIfAbsent(listener);
	}

	/**
	 * Stores the value, then tells the key change listeners and the engine.
	 */
	public static void setObject(String key, Object value) {
		// The value is stored first, so listeners and the engine read the new value back through
		// the getters.
		store.put(key, value);
		for (IGalveraNativeBridgeKeyChangeListener listener : keyChangeListeners) {
			// Listeners run on the setter's thread, before the engine hears.
			listener.onKeyChanged(key, value);
		}
		if (canCallNative(false)) {
			try {
				// Only the key goes to the engine; the value stays in the store.
				nativeKeyChanged(key);
			} catch (UnsatisfiedLinkError e) {
				GalveraDeviceLog.error("Native key change " + key + " failed: " + e.getMessage());
			}
		}
	}

	public static void removeKey(String key) {
		// Removing a key tells neither the listeners nor the engine.
		store.remove(key);
	}

	public static Map<String, Object> getMap() {
		// The copy is made while holding the map's lock, as iterating a synchronizedMap requires.
		synchronized (store) {
			return new HashMap<String, Object>(store);
		}
	}

	public static void setBoolean(String key, boolean value) {
		setObject(key, value);
	}

	public static void setInt(String key, int value) {
		setObject(key, value);
	}

	public static void setFloat(String key, float value) {
		setObject(key, value);
	}

	public static void setString(String key, String value) {
		setObject(key, value);
	}

	public static void setFloatArray(String key, float[] value) {
		// Cloned so later changes to the caller's array don't alter the stored value.
		setObject(key, value.clone());
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		Object value = store.get(key);
		// A value of another type gives the default; for example, an int 1 read through getBoolean
		// yields defaultValue.
		return value instanceof Boolean ? (Boolean) value : defaultValue;
	}

	public static int getInt(String key, int defaultValue) {
		Object value = store.get(key);
		// Any Number is accepted and truncated; a stored float 2.7 reads as 2.
		return value instanceof Number ? ((Number) value).intValue() : defaultValue;
	}

	public static String getString(String key, String defaultValue) {
		Object value = store.get(key);
		return value instanceof String ? (String) value : defaultValue;
	}

	/**
	 * Copies the stored array into out when the key holds one; out is left as it is otherwise.
	 */
	public static void getFloatArray(String key, float[] out) {
		Object value = store.get(key);
		if (value instanceof float[]) {
			float[] stored = (float[]) value;
			// Copies the shorter length: a stored array of 4 into an out of 3 fills all 3; a
			// stored array of 2 into an out of 4 leaves the last two unchanged.
			System.arraycopy(stored, 0, out, 0, Math.min(stored.length, out.length));
		}
	}
}
