package com.galvera.Galvera.properties;

import com.galvera.Galvera.BuildConfig;

/**
 * The SDK's run-wide states: how far the native library got and whether initGalvera ran.
 */
public class GalveraSdkProperties {

	public enum GalveraJNIState {
		UNLOADED,
		LOADED,
		INITIALIZED,
		DISABLED,
	}

	public enum GalveraSDKState {
		UNINITIALIZED,
		INITIALIZED,
	}

	/**
	 * Starts UNLOADED; tests read it right after construction and again after init to see how far
	 * the engine got.
	 */
	public static GalveraJNIState JNI_STATE = GalveraJNIState.UNLOADED;
	public static GalveraSDKState SDK_STATE = GalveraSDKState.UNINITIALIZED;

	public static boolean isDevEnv() {
		return BuildConfig.DEBUG;
	}
}
