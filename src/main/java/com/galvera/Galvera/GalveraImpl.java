/*
 * Loads the native recorder once per process and moves the shared GalveraSdkProperties.JNI_STATE
 * through LOADED to INITIALIZED or DISABLED as settings arrive. The constructor calls load(),
 * which under a class lock loads the library and registers the settings and session listeners.
 * With a local settings override, native init finishes at once; otherwise cached or server
 * settings finish it. Server settings that turn recording off, or a failed settings load while
 * LOADED, disable it. initGalvera registers the host activity and does one-time settings and
 * session setup, and the rest forwards recording controls and properties by name to
 * GalveraNativeBridge.
 */
package com.galvera.Galvera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.galvera.Galvera.communication.GalveraApplicationLifecycleListener;
import com.galvera.Galvera.communication.GalveraApplicationLifecycleListener.GalveraListenerMessage;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.communication.GalveraSettings;
import com.galvera.Galvera.data.GalveraBuild;
import com.galvera.Galvera.data.GalveraFileUtils;
import com.galvera.Galvera.data.session.GalveraSession;
import com.galvera.Galvera.data.session.GalveraSessionManager;
import com.galvera.Galvera.data.session.IGalveraSessionListener;
import com.galvera.Galvera.device.GalveraDeviceLog;
import com.galvera.Galvera.encoding.GalveraCodecInfo;
import com.galvera.Galvera.properties.GalveraSdkProperties;
import com.galvera.Galvera.properties.GalveraSdkProperties.GalveraJNIState;
import com.galvera.Galvera.properties.GalveraSdkProperties.GalveraSDKState;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GalveraImpl extends GalveraAbstractImpl {

    /**
     * Process-wide flag, read and set only under the GalveraImpl.class lock in load(); once it is
     * true, later constructions skip native loading and listener registration.
     */
    private static boolean _initialized = false;
    /**
     * Wall-clock millis taken when loading begins; initNativeFinish subtracts it to log how long
     * native init took, which includes any wait for settings callbacks.
     */
    private static long _initializedStartTime = 0;

    // ===========================================================
    // Loading and setting initialization states
    // ===========================================================
    public void load() {
        // Guards against duplicate native loading and duplicate settings and session listeners on
        // later constructions, on any thread: the lock is the class's, as the flag is.
        synchronized (GalveraImpl.class) {
            if (!_initialized) {
                _initialized = true;
                _initializedStartTime = System.currentTimeMillis();
                initNative();
                initListeners();
            }
        }
    }

    /**
     * Completes native setup after the library has loaded. It is reached from initNative under a
     * local override and otherwise from the settings callbacks below, so it may be invoked more
     * than once.
     */
    private void initNativeFinish() {
        // Prevents repeat work: a second call after INITIALIZED, or any call after DISABLED,
        // returns without touching state.
        if ( ((GalveraSdkProperties.JNI_STATE == GalveraJNIState.DISABLED) == false) && ((GalveraSdkProperties.JNI_STATE == GalveraJNIState.INITIALIZED) == false) ) {
            @SuppressWarnings("deprecation")
            boolean isEmulator = GalveraNativeBridge.getBoolean("emulator", false);
            // An emulator ends in DISABLED before any NDK query, so codecs are never queried
            // there.
            if (isEmulator) {

                // Recording is not supported on emulators
                GalveraDeviceLog.info("Emulator environment detected, recording support disabled. Always test against a real device.");
                GalveraSdkProperties.JNI_STATE = GalveraJNIState.DISABLED;
            } else {
                // Test if NDK is supported at all
                boolean ndkIsSupported = GalveraNativeBridge.getBoolean("ndkIsSupported", false);
                if (!ndkIsSupported) {
                    String ndkArch;
                    ndkArch = GalveraNativeBridge.getString("ndkArch", "unknown");
                    GalveraDeviceLog.debug("ndkIsSupported == false (" + ndkArch + ")");
                    GalveraSdkProperties.JNI_STATE = GalveraJNIState.DISABLED;
                } else {
                    // Update NDK driver cache path
                    try {
                        // The driver cache path is pushed only when native reports a cached
                        // driver; any exception is logged and init carries on regardless.
                        if (GalveraNativeBridge.getBoolean("ndkDriverCached", false)) {
                            String driverPath = GalveraFileUtils.getDriverDirectory();
                            GalveraNativeBridge.setString("ndkDriverCache", driverPath);
                        }
                    } catch (Exception e) {
                        GalveraDeviceLog.debug(e.toString());
                    }

                    // Query available media codecs
                    if (GalveraSettings.hasLocalOverride()) {
                        GalveraCodecInfo.queryCodecs();
                        GalveraCodecInfo.chooseCodecs();
                    }

                    GalveraSettings.failsafeMark(1);

                    // The state changes before the native initialized flag is set; from here on,
                    // the guard above makes later calls no-ops.
                    GalveraSdkProperties.JNI_STATE = GalveraJNIState.INITIALIZED;
                    GalveraNativeBridge.setBoolean("initialized", true);
                    // Example: started at 10000 ms and finishing at 12500 ms logs 2.5 sec; the
                    // 1000.0 divisor keeps the fraction.
                    double initNativeTimeSec = (System.currentTimeMillis() - _initializedStartTime) / 1000.0;
                    GalveraDeviceLog.debug("NATIVE INIT TOOK " + initNativeTimeSec + " SEC");
                }
            }
        }
    }

    /**
     * Loads the native library and moves JNI_STATE to LOADED, or to DISABLED on old API levels or
     * a link failure.
     */
    private void initNative() {

        // Mark entry method for debugging
        GalveraDeviceLog.entered();

        // Below API 16 the state is set to DISABLED, which makes the next check skip loading
        // entirely.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            GalveraDeviceLog.info("Skipping libeveryplay.so load. Need Android SDK API level 16 or later, found: " + android.os.Build.VERSION.SDK_INT);
            GalveraSdkProperties.JNI_STATE = GalveraJNIState.DISABLED;
        }
        // Loads only from a state that is none of DISABLED, LOADED or INITIALIZED, so a repeated
        // call cannot reload the library.
        if ( ((GalveraSdkProperties.JNI_STATE == GalveraJNIState.DISABLED) == false) && ((GalveraSdkProperties.JNI_STATE == GalveraJNIState.LOADED) == false) && ((GalveraSdkProperties.JNI_STATE == GalveraJNIState.INITIALIZED) == false) ) {

            // Set initialized false initially
            GalveraNativeBridge.setBoolean("initialized", false);

            // Load Galvera shared library
            try {
                System.loadLibrary("galvera");
                GalveraDeviceLog.debug("Successfully loaded libeveryplay.so");
                GalveraSdkProperties.JNI_STATE = GalveraJNIState.LOADED;

                // Finish native init right away when local device settings override the server settings
                if (GalveraSettings.hasLocalOverride()) {
                    GalveraDeviceLog.info("Skipping server settings query, settling to auto-detecting device settings");
                    this.initNativeFinish();
                }
            } catch (UnsatisfiedLinkError e) {
                // A missing or incompatible library leaves the SDK running with native disabled
                // instead of throwing.
                GalveraSdkProperties.JNI_STATE = GalveraJNIState.DISABLED;
                GalveraDeviceLog.error("Couldn't load libeveryplay.so: " + e);
            }
        }
    }

    /**
     * Registers the settings callbacks that decide whether native init finishes and the session
     * callbacks that relay recording events; load() makes this happen once per process.
     */
    private void initListeners() {

        // Add general listener for global dependencies
        GalveraSettings.addListener(new GalveraSettings.IGalveraSettingsLoadedListener() {

            @Override
            public void onSettingsLoadedFromServer(String[] changed) {
                // With a local override, initNativeFinish already ran from initNative, so server
                // settings are ignored.
                if (GalveraSettings.hasLocalOverride()) {
                    GalveraDeviceLog.debug("Device settings updated from server, but skipping handling");
                } else {
                    // An empty changed array leaves codecs, state and listeners as they were.
                    if (changed.length != 0) {
                        GalveraCodecInfo.chooseCodecs();
                        // With recording enabled, native init is finished here; the guard in
                        // initNativeFinish makes this a no-op if cached settings already did it.
                        if (GalveraSettings.recordingEnabled()) {
                            GalveraDeviceLog.debug("Finishing native init after server settings");
                            GalveraImpl.this.initNativeFinish();
                        } else {
                            GalveraDeviceLog.info("Device settings updated from server, recording support disabled.");

                            // Example: cached settings enabled recording, so the state is
                            // INITIALIZED; the server now reports recording off, so recording is
                            // stopped, the state becomes DISABLED and readyForRecording(0) is
                            // sent.
                            if (GalveraSdkProperties.JNI_STATE == GalveraJNIState.INITIALIZED) {

                                // Server disqualified previously passing device, need to stop Galvera SDK completely for this run
                                GalveraDeviceLog.debug("Cached device settings had recording support enabled, disable further recording support");
                                GalveraImpl.this.stopRecording();
                                GalveraSdkProperties.JNI_STATE = GalveraJNIState.DISABLED;
                            }
                            // Checked after the INITIALIZED branch, which would already have set
                            // DISABLED, so at most one of the two branches changes state.
                            if (GalveraSdkProperties.JNI_STATE == GalveraJNIState.LOADED) {
                                GalveraDeviceLog.debug("Fetching device settings failed, setting JNIState to disabled");
                                GalveraSdkProperties.JNI_STATE = GalveraJNIState.DISABLED;
                            }
                        }
                        // Also reached when initNativeFinish itself ended in DISABLED, as on an
                        // emulator, so listeners hear of that case too.
                        if (GalveraSdkProperties.JNI_STATE == GalveraJNIState.DISABLED) {
                            // Signal Galvera is disabled for this run
                            GalveraApplicationLifecycleListener.readyForRecording(0);
                        }
                    }
                }
            }

            @Override
            public void onSettingsLoadedFromDevice() {
                if (GalveraSettings.hasLocalOverride()) {
                    GalveraDeviceLog.debug("Cached device settings found, but skipping handling");
                } else {
                    GalveraCodecInfo.chooseCodecs();
                    if (GalveraSettings.recordingEnabled()) {
                        GalveraDeviceLog.debug("Finishing native init with cached settings");
                        GalveraImpl.this.initNativeFinish();
                    } else {
                        // The state is left as is, and the server callback decides whether
                        // recording gets disabled.
                        GalveraDeviceLog.info("Cached device settings disable recording support, checking current status from server");
                    }
                }
            }

            @Override
            public void onSettingsLoadFailed() {
                // With a local override, native init has already finished or failed in initNative,
                // so a settings failure changes nothing.
                if (GalveraSettings.hasLocalOverride()) {

                    // Local override in use, nothing to handle
                } else {
                    GalveraCodecInfo.chooseCodecs();
                    // Only a LOADED state is disabled; an INITIALIZED state from earlier cached
                    // settings keeps recording available.
                    if (GalveraSdkProperties.JNI_STATE == GalveraJNIState.LOADED) {
                        GalveraDeviceLog.debug("Fetching device settings failed, setting JNIState to disabled");
                        GalveraSdkProperties.JNI_STATE = GalveraJNIState.DISABLED;
                    }
                    if (GalveraSdkProperties.JNI_STATE == GalveraJNIState.DISABLED) {
                        // Signal Galvera is disabled for this run
                        GalveraApplicationLifecycleListener.readyForRecording(0);
                    }
                }
            }
        }, false);

        // Add recording start/stop listeners
        GalveraSessionManager.addSessionListener(new IGalveraSessionListener() {
            @Override
            public void onRecordingStarted(GalveraSession session) {
                GalveraApplicationLifecycleListener.sendToListeners(GalveraListenerMessage.RECORDING_STARTED);
            }

            @Override
            public void onRecordingStopped(GalveraSession session) {
                GalveraApplicationLifecycleListener.sendToListeners(GalveraListenerMessage.RECORDING_STOPPED);
            }

            @Override
            public void onOpen(GalveraSession ses) {
            }

            @Override
            public void onUpdate(GalveraSession ses) {
            }

            @Override
            public void onClean(GalveraSession ses) {
            }

            @Override
            public void onClose(GalveraSession ses) {
            }
        });
    }

    /**
     * Every instance logs the build and calls load(), but only the first in the process loads
     * native code and registers listeners; the rest share that static state.
     */
    public GalveraImpl() {
        Log.i("Galvera", "Galvera SDK build: " + GalveraBuild.GALVERA_SDK_VERSION);
        load();
    }

    // ===========================================================
    // Private API
    // ===========================================================

    @SuppressLint("NewApi")
    private void setWebViewDebugging(final boolean debug) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final Method setWebContentsDebuggingEnabled;

            try {
                // The reflective lookup runs on the calling thread; if WebView lacks the method, a
                // debug message is logged and nothing is posted.
                setWebContentsDebuggingEnabled = WebView.class.getMethod("setWebContentsDebuggingEnabled", boolean.class);
                setWebContentsDebuggingEnabled.setAccessible(true);
            } catch (Exception e) {
                GalveraDeviceLog.debug("Could not get setWebContentsDebuggingEnabled method");
                return;
            }

            // The invoke is posted to the main Looper so it runs on the UI thread; a failure there
            // is logged and printed, not thrown.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        setWebContentsDebuggingEnabled.invoke(null, debug);
                    } catch (Exception e) {
                        GalveraDeviceLog.debug("Something went wrong while invoking setWebContentsDebuggingEnabled -method");
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void waitRecordingFinished() {
        if (Galvera.isRecording()) {
            GalveraDeviceLog.debug("Developer didn't stop recording, waitRecordingFinished");
            Galvera.stopRecording();
            while (Galvera.isRecording()) {
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                }
            }
            GalveraDeviceLog.debug("waitRecordingFinished done");
        }
    }

    // ===========================================================
    // Extended API
    // ===========================================================

    public boolean isSupported() {
        boolean isSupported = false;
        // This is only an API level check: 14 and above returns true, while native loading in
        // initNative separately needs 16, so true here does not by itself enable recording.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            isSupported = true;
        } else {
            GalveraDeviceLog.info("Unsupported API level: " + Build.VERSION.SDK_INT);
        }

        return isSupported;
    }

    /**
     * Adds the activity and listener on every call but does one-time setup only while SDK_STATE is
     * UNINITIALIZED, returning true just for that call: a first call gives true, a second false.
     */
    public boolean initGalvera(IGalveraListener listener, Activity rootActivity) {
        boolean isFirstInit = false;

        // Add root Activity to lifecycle listener
        GalveraApplicationLifecycleListener.addHostApplicationActivity(rootActivity, listener);

        // When native is already DISABLED, listeners are told right away, on every call, rather
        // than waiting for a settings callback.
        if (GalveraSdkProperties.JNI_STATE == GalveraJNIState.DISABLED) {

            // Signal Galvera is disabled for this run
            GalveraApplicationLifecycleListener.readyForRecording(0);
        }

        // Since this is an instance method, load() has already registered the settings listeners
        // before GalveraSettings.init() runs here.
        if (GalveraSdkProperties.SDK_STATE == GalveraSDKState.UNINITIALIZED) {

            // Set up Galvera settings
            GalveraSettings.init();

            // Set up Galvera sessions
            GalveraSessionManager.init();

            // Do the build expiration checks and show message to developer if necessary
            if (GalveraBuild.isBuildExpired()) {
                GalveraBuild.showBuildExpirationMessage();
            }

            // Enable breakpoint debugging to webview on dev builds on Android API level 19 or newer
            if (GalveraSdkProperties.isDevEnv()) {
                setWebViewDebugging(true);
            }

            // Set after all setup steps, so a repeated call only adds the activity and possibly
            // signals readyForRecording(0).
            GalveraSdkProperties.SDK_STATE = GalveraSDKState.INITIALIZED;

            isFirstInit = true;
        }

        return isFirstInit;
    }

    public void mergeSessionDeveloperData(Map<String, Object> data) {
        // Converts the map with GalveraUtils.toJSON and delegates to the JSONObject overload.
        JSONObject dataJson = GalveraUtils.toJSON(data);
        mergeSessionDeveloperData(dataJson);
    }

    public void mergeSessionDeveloperData(JSONObject data) {
        // Metadata goes to the current session or, if none, the last one; with neither, the data
        // is dropped without a log.
        GalveraSession session = GalveraSessionManager.getCurrentOrLastSession();
        if (session != null) {
            session.setDeveloperMetadata(data);
        }
    }

    public void mergeSessionDeveloperData(String jsonDataString) {
        // Invalid JSON such as level:3 is logged as a warning and nothing is stored; valid text
        // such as {"level":3} goes to the JSONObject overload.
        try {
            JSONObject dataJSON = new JSONObject(jsonDataString);
            mergeSessionDeveloperData(dataJSON);
        } catch (JSONException e) {
            GalveraDeviceLog.warning("String to JSONObject conversion failed: " + e.getMessage());
        }
    }

    // ===========================================================
    // Native API
    // ===========================================================

    public boolean isRecordingSupported() {
        // Each boolean query in this section passes false and a static method name to
        // GalveraNativeBridge.callStaticBooleanMethod and returns its result unchanged.
        return GalveraNativeBridge.callStaticBooleanMethod(false, "isRecordingSupported");
    }

    public boolean isRecording() {
        return GalveraNativeBridge.callStaticBooleanMethod(false, "isRecording");
    }

    public boolean isPaused() {
        return GalveraNativeBridge.callStaticBooleanMethod(false, "isPaused");
    }

    public boolean snapshotRenderbuffer() {
        return GalveraNativeBridge.callStaticBooleanMethod(false, "snapshotRenderbuffer");
    }

    public void startRecording() {
        // The flags passed here differ between start and stop; their meaning lies in
        // GalveraNativeBridge.
        GalveraNativeBridge.callStaticVoidMethod(true, true, "startRecording");
    }

    public void stopRecording() {
        GalveraNativeBridge.callStaticVoidMethod(true, false, "stopRecording");
    }

    public void pauseRecording() {
        // Pause and resume pass false for both flags, unlike start and stop, which pass true
        // first.
        GalveraNativeBridge.callStaticVoidMethod(false, false, "pauseRecording");
    }

    public void resumeRecording() {
        GalveraNativeBridge.callStaticVoidMethod(false, false, "resumeRecording");
    }

    public void setTargetFPS(int fps) {
        // The setters in this section store named int values through GalveraNativeBridge.setInt
        // with no range checks or clamping.
        GalveraNativeBridge.setInt("targetFPS", fps);
    }

    public void setMotionFactor(int factor) {
        GalveraNativeBridge.setInt("motionFactor", factor);
    }

    public void setMaxRecordingMinutesLength(int minutes) {
        // Shares the seconds key with the next method: 3 minutes stores 180.
        GalveraNativeBridge.setInt("maxRecordingSecondsLength", minutes * 60);
    }

    public void setMaxRecordingSecondsLength(int seconds) {
        GalveraNativeBridge.setInt("maxRecordingSecondsLength", seconds);
    }

    public void setLowMemoryDevice(int state) {
        GalveraNativeBridge.setInt("lowMemoryDevice", state);
    }

    public void setDisableSingleCoreDevices(int state) {
        GalveraNativeBridge.setInt("disableSingleCoreDevices", state);
    }

    public boolean isSingleCoreDevice() {
        return GalveraNativeBridge.callStaticBooleanMethod(false, "isSingleCoreDevice");
    }

    public void takeThumbnail() {
        GalveraNativeBridge.callStaticVoidMethod(false, false, "takeThumbnail");
    }

    public void setThumbnailTargetTextureId(int textureId) {
        GalveraNativeBridge.setInt("thumbnailTargetTextureId", textureId);
    }

    public void setThumbnailTargetTextureWidth(int textureWidth) {
        GalveraNativeBridge.setInt("thumbnailTargetTextureWidth", textureWidth);
    }

    public void setThumbnailTargetTextureHeight(int textureHeight) {
        GalveraNativeBridge.setInt("thumbnailTargetTextureHeight", textureHeight);
    }

    /**
     * Starts recording after delay seconds and stops it seconds later, each on its own Timer
     * thread, which ends once its task has run.
     */
    public void autoRecordForSeconds(final int seconds, final int delay) {
        int startDelay = delay;
        // A negative delay is clamped to 0, so recording starts at once.
        if (startDelay < 0) {
            startDelay = 0;
        }
        // A negative duration becomes 1 second, while 0 is kept; for example, seconds -5 and delay
        // -2 schedule the start at 0 ms and the stop 1000 ms after it.
        final int stopAfterSeconds = seconds < 0 ? 1 : seconds;

        final Timer timerStart = new Timer();
        timerStart.schedule(new TimerTask() {
            @Override
            public void run() {
                Galvera.startRecording();

                // The stop timer is created inside the start task, so the duration counts from
                // when startRecording returns, not from this call.
                final Timer timerStop = new Timer();
                timerStop.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Galvera.stopRecording();
                        timerStop.cancel();
                    }
                }, stopAfterSeconds * 1000);
                timerStart.cancel();
            }
        }, startDelay * 1000);
    }
}
