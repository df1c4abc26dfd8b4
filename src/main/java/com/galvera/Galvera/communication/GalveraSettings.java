/*
 * Loads remote-configured SDK settings, keeps a per-build crash counter, and caches native
 * graphics and package keys across sessions. init starts a worker thread that first restores the
 * failsafe file and cached native keys, then registers a key listener, applies any settings file
 * on the device, and finally posts a server request to the main thread. Each outcome (device load,
 * server load, failure) is passed to the loaded listeners, and whenReady builds on that. The
 * settings object is a static field replaced whole on each load, and the typed getters and
 * recordingEnabled read from it.
 */
package com.galvera.Galvera.communication;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvera.Galvera.GalveraUtils;
import com.galvera.Galvera.communication.api.GalveraAPI;
import com.galvera.Galvera.communication.api.IGalveraAPIJSONObjectResponseListener;
import com.galvera.Galvera.data.GalveraBuild;
import com.galvera.Galvera.data.GalveraFileUtils;
import com.galvera.Galvera.device.GalveraDeviceLog;
import com.galvera.Galvera.encoding.GalveraCodecInfo;
import com.galvera.Galvera.properties.GalveraConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Galvera Android SDK Settings Manager
 * Provides mechanism to get Galvera related settings for the app
 * via Galvera API.
 */
@SuppressLint("NewApi")
public class GalveraSettings implements GalveraNativeBridge.IGalveraNativeBridgeKeyChangeListener {

	// bypass switches, disabled
	private static final boolean BYPASS_BLACKLIST = false;
	private static final boolean BYPASS_FAILSAFE = false;

	// interface for listening for when settings have loaded
	public interface IGalveraSettingsLoadedListener {
		public void onSettingsLoadedFromServer(String[] diff);
		public void onSettingsLoadedFromDevice();
		public void onSettingsLoadFailed();
	}
	
	// interface for listening for when settings are ready
	public interface IGalveraSettingsReadyListener {
		public void onSettingsReady();
		public void onSettingsLoadFailed();
	}
	
	// arrays of internal listeners, added to from any thread while the init thread tells them
	private static CopyOnWriteArrayList<IGalveraSettingsLoadedListener> listeners = new CopyOnWriteArrayList<IGalveraSettingsLoadedListener>();
	private static CopyOnWriteArrayList<IGalveraSettingsLoadedListener> onceListeners = new CopyOnWriteArrayList<IGalveraSettingsLoadedListener>();
	
	// whether settings have been loaded and are ready
	private static boolean ready = false;

	// JSON object for settings
	private static JSONObject settings = new JSONObject();
	/**
	 * Holds per-build crash counters keyed by the SDK build string, as loaded from and written
	 * back to failsafe.json.
	 */
	private static JSONObject failsafe = new JSONObject();
	
	/**
	 * Snapshot of the counter taken once in init; later failsafeMark calls change only the file
	 * and the failsafe object, so recordingEnabled sees them after the next init, except for the
	 * OS-upgrade reset, which also clears this field.
	 */
	private static int failsafeMarkCached = 0;
	/**
	 * Counts server retries for the whole process; it is never reset, so after the limit is
	 * reached, a later failure fails at once.
	 */
	private static int retryCount = 0;
	
	/**
	 * Holds the running init thread and is cleared at the end of its run.
	 */
	private static Thread initThread = null;
	/**
	 * Created lazily by the first key change; collects native values to be written to cache.json.
	 */
	private static HashMap<String, Object> receivedKeyData = null;
	/**
	 * Keys mirrored between the native bridge and cache.json, and also sent to the server;
	 * hasRequiredKeyForCache checks membership in this array.
	 */
	private static String[] nativeStoreKeys = new String[]{"package_name", "GL_VENDOR", "GL_VERSION", "GL_EXTENSIONS", "EGL_VENDOR", "EGL_VERSION", "EGL_CLIENT_APIS", "EGL_EXTENSIONS"};
	
	// private so this is not instantiated from outside
	private GalveraSettings() {}
	
	// local settings file path
	private static String getFilename() {
		return GalveraFileUtils.getRecordingSettingsDirectory() + "/settings.json";
	}
	
	private static String getCacheFilename() {
		return GalveraFileUtils.getRecordingSettingsDirectory() + "/cache.json";
	}

	private static String getFailsafeFilename() {
		return GalveraFileUtils.getRecordingSettingsDirectory() + "/failsafe.json";
	}
	
	public static boolean hasLocalOverride() {
		// Presence of this file in the public cache directory is the only test; init then skips
		// the codec query.
		String localOverrideFile = GalveraFileUtils.getExternalPublicApplicationCacheDirectory() + "/settings.json.disable";
		return GalveraFileUtils.fileExists(localOverrideFile);
	}

	public static boolean hasCachedData() {
		return GalveraFileUtils.fileExists(getCacheFilename());
	}
	
	/**
	 * Linear scan over nativeStoreKeys; a null or unknown key returns false.
	 */
	public static boolean hasRequiredKeyForCache(String key) {
		boolean keyOK = false;
		for (String nk : nativeStoreKeys) {
			if (nk != null && nk.equals(key)) {
				keyOK = true;
				break;
			}
		}
		return keyOK;
	}
	
	@Override
	public void onKeyChanged(String key, Object data) {
		if (receivedKeyData == null) {
			receivedKeyData = new HashMap<String, Object>();
		}

		// For "failsafe", data must be a Boolean; true resets this build's counter to 0 on disk.
		if (key != null && key.equals("failsafe")) {
			Boolean status = (Boolean) data;
			if (status) {
				failsafeMark(0);
			}
		}
		
		// Because "package_name" is in nativeStoreKeys, that check always passes, so the package
		// name is copied from the bridge whenever a key not yet recorded arrives, provided the
		// bridge already holds a non-empty one.
		if (hasRequiredKeyForCache("package_name") && receivedKeyData != null && !receivedKeyData.containsKey(key)) {
			String packageName = GalveraNativeBridge.getString("package_name", "");
			if (packageName != null && packageName.length() > 0) {
				receivedKeyData.put("package_name", packageName);
			} else {
				GalveraDeviceLog.debug("Key did not exist yet");
			}
		}
		
		if (key != null && hasRequiredKeyForCache(key) && receivedKeyData != null) {
			receivedKeyData.put(key, data);
			// EGL_EXTENSIONS acts as the last key: its arrival forces cache.json to be rewritten
			// with whatever has been collected so far.
			if (key.equals("EGL_EXTENSIONS")) {
				writeCachedData(true);
			}
		}
	}
	
	private static void writeCachedData(boolean force) {
		// Without force, an existing cache file is kept as is; this method is private and its only
		// caller passes true.
		if (hasCachedData() == false || force == true) {
			JSONObject data = null;
			try {
				data = new JSONObject(receivedKeyData);
			} catch (Exception e) {
				GalveraDeviceLog.debug("Error creating cache JSON");
			}
			if (data != null) {
				String dataStr = data.toString();
				// A failed JSON build leaves data null, and nothing is written.
				if (dataStr != null && dataStr.length() > 0) {
					GalveraFileUtils.writeFile(getCacheFilename(), dataStr);
				}
			}
		}
	}
	
	/**
	 * Pushes each cached key back into the native bridge; init calls this before registering the
	 * key listener, so values from the last session are present before fresh ones arrive.
	 */
	public static void readCachedData() {
		if (hasCachedData() == true) {
			JSONObject data = null;
			try {
				data = new JSONObject(GalveraFileUtils.readFile(getCacheFilename(), false));
			} catch (Exception e) {
				GalveraDeviceLog.debug("Error forming JSON from cached data");
			}
			if (data != null) {
				for (String key : nativeStoreKeys) {
					if (data.has(key)) {
						try {
							// A failing key is logged and skipped, so the remaining keys are still
							// restored.
							GalveraNativeBridge.setObject(key, data.get(key));
						} catch (Exception e) {
							GalveraDeviceLog.debug("Error reading key: " + key);
						}
					}
				}
			}
		}
	}
	
	// get server URL we fetch settings from
	private static String getUrl() {
		return GalveraConstants.getKey("kGalveraAPIURLKey") + "android/settings";
	}
	
	// save the settings to local filesystem to be reused between sessions
	private static void persistSettingsToDevice() {
		GalveraFileUtils.writeFile(getFilename(), settings.toString());
	}
	
	private static void persistFailsafeToDevice() {
		GalveraFileUtils.writeFile(getFailsafeFilename(), failsafe.toString());
	}
	
	private static void showServerDebugResponse(JSONObject jsonObj) {
		if (jsonObj != null) {
			String debug = "";
			try {
				// A missing "debug" field leaves the empty string, so nothing is logged.
				debug = jsonObj.getString("debug");
			} catch (JSONException e) {}
			// show debug information if available
			if (debug.length() >= 1) {
				// Each line of the server's debug text becomes a separate log entry.
				String[] parts = debug.split("\\n");
				for(String line : parts) {
					// use the system's logging
					Log.d("GalveraServer", line);
				}
			}
		}
	}
	
	private static JSONObject getDataToPost() {
		// Device properties are gathered under Android system-property names alongside the SDK
		// build and signing state.
		Map<String, Object> dmap = new HashMap<String, Object>();
		dmap.put("debug", true);
		dmap.put("ro.bootloader", Build.BOOTLOADER);
		dmap.put("ro.build.date.utc", Build.TIME);
		dmap.put("ro.build.display.id", Build.DISPLAY);
		dmap.put("ro.build.fingerprint", Build.FINGERPRINT);
		dmap.put("ro.build.host", Build.HOST);
		dmap.put("ro.build.id", Build.ID);
		dmap.put("ro.build.tags", Build.TAGS);
		dmap.put("ro.build.type", Build.TYPE);
		dmap.put("ro.build.user", Build.USER);
		dmap.put("ro.build.version.codename", Build.VERSION.CODENAME);
		dmap.put("ro.build.version.incremental", Build.VERSION.INCREMENTAL);
		dmap.put("ro.build.version.release", Build.VERSION.RELEASE);
		dmap.put("ro.build.version.sdk", Build.VERSION.SDK_INT);
		dmap.put("ro.hardware", Build.HARDWARE);
		dmap.put("ro.product.board", Build.BOARD);
		dmap.put("ro.product.brand", Build.BRAND);
		dmap.put("ro.product.cpu.abi", Build.CPU_ABI);
		dmap.put("ro.product.cpu.abi2", Build.CPU_ABI2);
		dmap.put("ro.product.device", Build.DEVICE);
		dmap.put("ro.product.manufacturer", Build.MANUFACTURER);
		dmap.put("ro.product.model", Build.MODEL);
		dmap.put("ro.product.name", Build.PRODUCT);
		dmap.put("build", GalveraBuild.GALVERA_SDK_VERSION);
		dmap.put("signed", GalveraBuild.isCurrentApplicationSigned());
		dmap.put("bypassBlacklist", BYPASS_BLACKLIST);
		
		GalveraDeviceLog.debug("SIGNED: " + GalveraBuild.isCurrentApplicationSigned());
		
		JSONObject obj = GalveraUtils.toJSON(dmap);
		
		Map<String, Object> flatmap = GalveraNativeBridge.getMap();
		
		// The bridge stores the encoder lists as JSON array text; each is parsed into a real
		// array, and text that fails to parse drops that key silently.
		String[] jsonKeys = new String[]{"encoder-avc", "encoder-mpeg4", "encoder-aac"};
		for (String key : jsonKeys) {
			try {
				if (flatmap.containsKey(key)) {
					obj.put(key, new JSONArray((String) flatmap.get(key)));
				} else {
					GalveraDeviceLog.debug("Data not ready for key: " + key);
				}
			} catch (JSONException e) {}
		}
		
		// Keys not yet reported by native code are left out of the request rather than sent empty.
		for (String key : nativeStoreKeys) {
			try {
				if (flatmap.containsKey(key)) {
					obj.put(key, GalveraUtils.toJSON(flatmap.get(key)));
				} else {
					GalveraDeviceLog.debug("Data not ready for key: " + key);
				}
			} catch (JSONException e) {}
		}
		
		GalveraDeviceLog.debug("DATA_SENT:  " + obj.toString());
		
		return obj;
	}
	
	// trigger loading settings from the server
	private static void loadSettingsFromServer() {
		// The request is always started from the main looper, whether it comes from the init
		// thread or from a retry timer thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {

				JSONObject data = getDataToPost();

				GalveraAPI.request(GalveraAPI.GalveraAPIRequestMethod.POST, getUrl(), data, new IGalveraAPIJSONObjectResponseListener() {

					@Override
					public void onAPIRequestSuccess(JSONObject input) {
						// mark as ready
						ready = true;

						ArrayList<String> changedKeysList = new ArrayList<String>();

						// Only keys present in the new response are compared, so a key the server
						// dropped is not reported in the diff.
						Iterator<?> it = input.keys();
						while(it.hasNext()) {
							String key = (String)it.next();

							try {
								boolean eq = false;
								// Nested objects are compared with compareJSON and other values
								// with equals. Example: old {"a":1,"b":{"x":1}} and new
								// {"a":1,"b":{"x":2},"c":true} give the diff ["b","c"].
								if (settings.has(key) && settings.get(key) instanceof JSONObject && input.get(key) instanceof JSONObject) {
									eq = GalveraUtils.compareJSON((JSONObject) settings.get(key), (JSONObject) input.get(key));
								} else if (settings.has(key)) {
									eq = settings.get(key).equals(input.get(key));
								}

								if (settings == null || !settings.has(key) || !eq) {
									changedKeysList.add(key);
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// The response replaces the settings whole, so keys absent from it fall
						// back to the getters' defaults.
						settings = input;

						showServerDebugResponse(settings);

						// Persisting before the listeners run means settings.json already holds
						// the new values when they react.
						persistSettingsToDevice();

						String[] changedKeys = changedKeysList.toArray(new String[changedKeysList.size()]);

						GalveraSettings.triggerOnSettingsLoadedFromServer(changedKeys);
					}

					@Override
					public void onAPIRequestProgressed(long progress) {
						// do nothing
					}

					@Override
					public void onAPIRequestFailure(Exception exception) {
						// retryCount starts at 0, so failures 1 to 5 each schedule a retry and the
						// sixth gives up: six attempts in all, 5000 ms apart.
						if (retryCount > 4){
							GalveraDeviceLog.info("Giving up loading settings after " + retryCount + " tries");
							GalveraSettings.triggerOnSettingsLoadFailed();
						} else {
							++retryCount;
							GalveraDeviceLog.info("Failed to load settings from server, retry in 5 seconds");
							// A new Timer per retry is cancelled after firing, so its thread does
							// not linger.
							final Timer timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									GalveraSettings.loadSettingsFromServer();
									timer.cancel();
								}
							}, 5000);
						}
					}
				});
			}
		});
	}
	
	// trigger local settings loading
	private static void loadSettingsFromDevice() {
		String filename = getFilename();
		// A settings file older than the limit passed here is deleted first, so readFile finds
		// nothing and only the server can make the settings ready.
		GalveraFileUtils.removeFileIfOlderThan(filename, 5); // drop a stale settings file
		String data = GalveraFileUtils.readFile(filename, true);
		if (data != null) {
			try {
				// ready is set before parsing; if the text is not valid JSON, the settings keep
				// their previous content and no listener is told.
				ready = true;
				settings = new JSONObject(data);
				showServerDebugResponse(settings);
				triggerOnSettingsLoadedFromDevice();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void loadFailsafeFromDevice() {
		// If the file is missing or unreadable, the failsafe object keeps its prior content, which
		// is empty at startup.
		String data = GalveraFileUtils.readFile(getFailsafeFilename(), true);
		if (data != null) {
			try {
				failsafe = new JSONObject(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// trigger listeners when settings have been loaded
	private static void triggerOnSettingsLoadedFromDevice() {
		// The list types iterate over a snapshot, so removing a listener while iterating is
		// allowed and a listener added mid-loop is not called this time.
		for (IGalveraSettingsLoadedListener listener : listeners) {
			listener.onSettingsLoadedFromDevice();
		}
		// One-time listeners are dropped as they are told, after any of the three outcomes, so a
		// device load consumes them before the server response arrives. One added meanwhile waits
		// for the next outcome.
		for (IGalveraSettingsLoadedListener listener : onceListeners) {
			onceListeners.remove(listener);
			listener.onSettingsLoadedFromDevice();
		}
	}
	
	// trigger listeners when settings have been loaded
	private static void triggerOnSettingsLoadedFromServer(String[] diff) {
		for (IGalveraSettingsLoadedListener listener : listeners) {
			listener.onSettingsLoadedFromServer(diff);
		}
		// As with the device load, one-time listeners are removed before being called, so each
		// hears exactly one outcome.
		for (IGalveraSettingsLoadedListener listener : onceListeners) {
			onceListeners.remove(listener);
			listener.onSettingsLoadedFromServer(diff);
		}
	}
	
	// trigger listeners when settings loading failed
	private static void triggerOnSettingsLoadFailed() {
		for (IGalveraSettingsLoadedListener listener : listeners) {
			listener.onSettingsLoadFailed();
		}
		for (IGalveraSettingsLoadedListener listener : onceListeners) {
			onceListeners.remove(listener);
			listener.onSettingsLoadFailed();
		}
	}

	// initiate loading the settings
	public static void init() {
		// The order matters: the counter is cached before anything that might crash, and cached
		// keys are restored before codecs are queried and before the listener is registered. The
		// device file is applied before the network request is issued.
		initThread = new Thread( new Runnable() {
			public void run() {
				GalveraDeviceLog.entered();
				loadFailsafeFromDevice();
				failsafeMarkCached = getFailsafeMark();
				readCachedData();
				if (hasLocalOverride() == false) {
					GalveraCodecInfo.queryCodecs();
				}
				// A fresh instance is registered on each init call, since the listener is an
				// instance method on an otherwise static class.
				GalveraNativeBridge.addKeyChangeListener(new GalveraSettings());
				loadSettingsFromDevice();
				loadSettingsFromServer();
				initThread = null;
			}
		});
		initThread.start();
	}

	public static void addListener(IGalveraSettingsLoadedListener listener) {
		addListener(listener, false);
	}

	// add a internal listener
	public static void addListener(IGalveraSettingsLoadedListener listener, boolean oneTimeListener) {
		// One-time listeners are dropped after the first outcome of any kind; permanent ones stay
		// until removeListener.
		if (!oneTimeListener) {
			listeners.add(listener);
		} else {
			onceListeners.add(listener);
		}
	}

	// remove an internal listener
	public static void removeListener(IGalveraSettingsLoadedListener listener) {
		// Removes the listener from both lists, so the caller need not know how it was added.
		listeners.remove(listener);
		onceListeners.remove(listener);
	}

	// return whether the settings have been fetched
	public static boolean isReady() {
		return ready;
	}

	// callback when settings are ready
	public static void whenReady(final IGalveraSettingsReadyListener listener) {
		// When already ready, the callback runs synchronously on the calling thread; otherwise it
		// runs on whichever thread reports the next outcome.
		if (ready) {
			listener.onSettingsReady();
		} else {
			// create internal listener
			IGalveraSettingsLoadedListener internalListener = new IGalveraSettingsLoadedListener() {
				public void onSettingsLoadedFromServer(String[] diff) {
					listener.onSettingsReady();
				}

				public void onSettingsLoadedFromDevice() {
					listener.onSettingsReady();
				}

				public void onSettingsLoadFailed() {
					listener.onSettingsLoadFailed();
				}
			};
			// add internal listener
			addListener(internalListener, true);
		}
	}

	/**
	 * The typed getters return the default when the key is missing or when org.json cannot convert
	 * the value, for example a non-numeric string passed to getInt.
	 */
	public static boolean getBoolean(String attribute, boolean defaultValue) {
		boolean proxy = defaultValue;
		if (settings.has(attribute)) {
			try {
				proxy = settings.getBoolean(attribute);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return proxy;
	}
	
	/**
	 * 
	 * @param attribute key of wanted attribute
	 * @param defaultValue default value which is returned if attribute was not set from server
	 * @return matching object
	 */
	public static String getString(String attribute, String defaultValue) {
		String proxy = defaultValue;
		if (settings.has(attribute)) {
			try {
				proxy = settings.getString(attribute);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return proxy;
	}
	
	public static int getInt(String attribute, int defaultValue) {
		int proxy = defaultValue;
		if (settings.has(attribute)) {
			try {
				proxy = settings.getInt(attribute);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return proxy;
	}
	
	public static JSONObject getJSONObject(String attribute, JSONObject defaultValue) {
		JSONObject proxy = defaultValue;
		if (settings.has(attribute)) {
			try {
				proxy = settings.getJSONObject(attribute);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return proxy;
	}
	
	public static boolean getBoolean(String attribute) {
		// A missing key therefore reads as false.
		return getBoolean(attribute, false);
	}
	
	public static String getString(String attribute) {
		return getString(attribute, null);
	}
	
	public static int getInt(String attribute) {
		// A missing key therefore reads as 0, which matches an unset failsafe counter.
		return getInt(attribute, 0);
	}
	
	public static JSONObject getJSONObject(String attribute) {
		return getJSONObject(attribute, null);
	}
	
	/**
	 * Returns whether recording is enabled
	 * @return bool
	 */
	public static boolean recordingEnabled() {
		boolean ret = false;
		
		// Recording is on only if the server enabled it and each check below passes; each check
		// runs only while the result is still true.
		ret = GalveraSettings.getBoolean("recording-enabled");
		
		// The SDK build number, GALVERA_SDK_VERSION, is used here, in getDataToPost and as the
		// failsafe key, so cached settings and failsafe marks of another build stop matching.
		int sdk = Integer.parseInt(GalveraBuild.GALVERA_SDK_VERSION);
		// Defaulting to the current build means settings without a "build" key pass this check.
		// Example: a cached 120 against SDK 121 disables recording.
		int cachedBuild = GalveraSettings.getInt("build", sdk);
		
		if (ret && cachedBuild != sdk) {
			GalveraDeviceLog.info("SDK version changed ("+ cachedBuild + "/" + sdk + "), ignoring cached settings");
			ret = false;
		}
		
		String os = Build.VERSION.RELEASE;
		// The stored release comes from the device data echoed back by the server; a mismatch
		// means the settings describe an older OS.
		String cachedOS = GalveraSettings.getString("ro.build.version.release", Build.VERSION.RELEASE);
		
		if (ret && !cachedOS.equals(os)) {
			GalveraDeviceLog.info("Android OS upgraded ("+ cachedOS + "/" + os + "), ignoring cached settings");
			ret = false;
			// The counter is reset both on disk and in the cached copy, so a new OS starts without
			// the crash history of the old one.
			failsafeMark(0);
			failsafeMarkCached = 0;
		}
		
		int fsc = failsafeMarkCached;
		// Any nonzero counter for this build disables recording for this session.
		if (ret && fsc >= 1) {
			GalveraDeviceLog.info("Galvera failsafe mode enabled, limited functionality enabled to avoid potential crashes");
			ret = false;
		}
		
		return ret;
	}
	
	
	/**
	 * Same lookup as the settings getters, but against the failsafe object.
	 */
	public static int getIntFailsafe(String key, int def) {
		int proxy = def;
		if (failsafe.has(key)) {
			try {
				proxy = failsafe.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return proxy;
	}
	
	public static int getFailsafeMark() {
		// The counter is keyed by the build string, so a new SDK build starts at 0.
		return getIntFailsafe(GalveraBuild.GALVERA_SDK_VERSION, 0);
	}
	
	public static void failsafeMark(int mod) {
		try {
			String key = GalveraBuild.GALVERA_SDK_VERSION;
			int v = getIntFailsafe(key, 0);
			// mod 0 resets instead of adding. Example: a counter at 2 becomes 3 with mod 1 and 0
			// with mod 0.
			if (mod == 0) {
				v = mod;
			} else {
				v = v + mod;
			}
			
			try {
				failsafe.put(key, v);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Every change is written at once, so the count survives a crash that follows right
			// after.
			persistFailsafeToDevice();
		} catch (Exception e) {
			GalveraDeviceLog.debug("Failsafe exception");
		}
	}
}
