/*
 * Declares the recording API as abstract methods: setup and support checks, attaching developer
 * metadata to sessions, native recording controls, recorder and thumbnail properties, and a timed
 * auto-record helper. GalveraImpl implements every one of them and forwards most of them by name
 * to the native bridge.
 */
package com.galvera.Galvera;

import android.app.Activity;

import java.util.Map;

import org.json.JSONObject;

public abstract class GalveraAbstractImpl {
    public abstract boolean initGalvera(IGalveraListener listener, Activity rootActivity);
    public abstract boolean isSupported();

    // Metadata and custom data access
    public abstract void mergeSessionDeveloperData(Map<String, Object> data);
    public abstract void mergeSessionDeveloperData(JSONObject data);
    public abstract void mergeSessionDeveloperData(String jsonDataString);

    // Native recording controls
    public abstract boolean isRecordingSupported();
    public abstract boolean isRecording();
    public abstract boolean isPaused();
    public abstract boolean snapshotRenderbuffer();
    public abstract void startRecording();
    public abstract void stopRecording();
    public abstract void pauseRecording();
    public abstract void resumeRecording();

    // Recorder properties
    public abstract void setTargetFPS(int fps);
    public abstract void setMotionFactor(int motionFactor);
    /**
     * In GalveraImpl both length setters write the same native key, and the minutes form
     * multiplies by 60, so whichever is called last wins.
     */
    public abstract void setMaxRecordingMinutesLength(int max);
    public abstract void setMaxRecordingSecondsLength(int max);
    public abstract void setLowMemoryDevice(int lowMemoryDevice);
    public abstract void setDisableSingleCoreDevices(int disableSingleCoreDevices);
    public abstract boolean isSingleCoreDevice();

    // Thumbnails
    public abstract void takeThumbnail();
    public abstract void setThumbnailTargetTextureId(int textureId);
    public abstract void setThumbnailTargetTextureWidth(int textureWidth);
    public abstract void setThumbnailTargetTextureHeight(int textureHeight);

    // Convenience API
    public abstract void autoRecordForSeconds(final int seconds, final int delay);
}
