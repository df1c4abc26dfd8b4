package com.galvera.Galvera.communication;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.galvera.Galvera.IGalveraListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the host application's listeners and follows the activity that is in front, so that the
 * SDK always works with the current one.
 */
public class GalveraApplicationLifecycleListener implements Application.ActivityLifecycleCallbacks {

	public enum GalveraListenerMessage {
		READY_FOR_RECORDING,
		RECORDING_STARTED,
		RECORDING_STOPPED,
		FACECAM_SESSION_STARTED,
		FACECAM_SESSION_STOPPED,
		FACECAM_RECORDING_PERMISSION,
	}

	private static final GalveraApplicationLifecycleListener instance = new GalveraApplicationLifecycleListener();
	/**
	 * CopyOnWriteArrayList lets messages go out while another thread adds a listener, with no lock
	 * and no ConcurrentModificationException.
	 */
	private static final CopyOnWriteArrayList<IGalveraListener> listeners = new CopyOnWriteArrayList<IGalveraListener>();
	private static Application registeredApplication = null;
	/**
	 * Volatile because it is written from lifecycle callbacks and addHostApplicationActivity, and
	 * read from any thread.
	 */
	private static volatile Activity currentActivity = null;

	/**
	 * The listener is added before the activity becomes current, so that the engine, which reports
	 * readiness once an activity is current, can't report it in between.
	 */
	public static synchronized void addHostApplicationActivity(Activity activity, IGalveraListener listener) {
		if (listener != null) {
			// addIfAbsent keeps a listener that is added again from getting each message twice.
			listeners.addIfAbsent(listener);
		}
		currentActivity = activity;
		Application application = activity.getApplication();
		// The callbacks are registered once per application, not again for each activity handed
		// over.
		if (application != registeredApplication) {
			application.registerActivityLifecycleCallbacks(instance);
			registeredApplication = application;
		}
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * Tells the listeners whether recording can be used in this run: 1 ready, 0 disabled.
	 */
	public static void readyForRecording(int ready) {
		// The flag is stored before the listeners hear, so a listener asking isReadyForRecording
		// during the callback sees the new value.
		GalveraNativeBridge.setBoolean("readyForRecording", ready == 1);
		sendToListeners(GalveraListenerMessage.READY_FOR_RECORDING, ready);
	}

	public static void sendToListeners(GalveraListenerMessage message) {
		sendToListeners(message, null);
	}

	/**
	 * READY_FOR_RECORDING and FACECAM_RECORDING_PERMISSION need an Integer in data; null there
	 * throws NullPointerException on unboxing. Listeners run on the caller's thread.
	 */
	public static void sendToListeners(GalveraListenerMessage message, Object data) {
		for (IGalveraListener listener : listeners) {
			switch (message) {
				case READY_FOR_RECORDING:
					listener.onGalveraReadyForRecording((Integer) data);
					break;
				case RECORDING_STARTED:
					listener.onGalveraRecordingStarted();
					break;
				case RECORDING_STOPPED:
					listener.onGalveraRecordingStopped();
					break;
				case FACECAM_SESSION_STARTED:
					listener.onGalveraFaceCamSessionStarted();
					break;
				case FACECAM_SESSION_STOPPED:
					listener.onGalveraFaceCamSessionStopped();
					break;
				case FACECAM_RECORDING_PERMISSION:
					listener.onGalveraFaceCamRecordingPermission((Integer) data);
					break;
			}
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Only a resume changes the current activity; a paused or destroyed one stays current
		// until another resumes.
		currentActivity = activity;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
