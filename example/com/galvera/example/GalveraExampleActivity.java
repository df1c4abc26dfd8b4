/*
 * A game activity that builds a GalveraImpl on create, sets its frame rate and length cap, and
 * initialises it with itself as context and listener. Each round starts and stops recording, and
 * the callbacks store readiness and recording state in volatile fields that another thread can
 * poll.
 */
package com.galvera.example;

import android.app.Activity;
import android.os.Bundle;

import com.galvera.Galvera.GalveraImpl;
import com.galvera.Galvera.IGalveraListener;

import java.util.HashMap;
import java.util.Map;

/**
 * A game's activity, embedding the SDK as a game would: it sets the recorder up, initialises the SDK
 * with itself as the listener, records each round and tags the recording with the round's score.
 */
public class GalveraExampleActivity extends Activity implements IGalveraListener {

	private GalveraImpl galvera;
	/**
	 * Stays -1 until the readiness callback stores 1 or 0, so a poller can wait for any value of
	 * at least 0.
	 */
	public volatile int readyForRecording = -1;
	public volatile boolean recording = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		galvera = new GalveraImpl();
		galvera.setTargetFPS(30);
		galvera.setMaxRecordingSecondsLength(60);
		galvera.initGalvera(this, this);
	}

	public void startRound() {
		say("round starts, recording supported: " + galvera.isRecordingSupported());
		galvera.startRecording();
	}

	public void endRound(int score) {
		galvera.stopRecording();
		// For a score of 42 the session gets the developer data {score: 42}, merged after
		// recording is asked to stop.
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("score", score);
		galvera.mergeSessionDeveloperData(data);
		say("round ends with score " + score);
	}

	/**
	 * The [game] prefix sets these lines apart from the runner's [host] lines in the same output.
	 */
	private static void say(String line) {
		System.out.println("[game] " + line);
	}

	@Override
	public void onGalveraReadyForRecording(int enabled) {
		say("ready for recording: " + enabled);
		readyForRecording = enabled;
	}

	@Override
	public void onGalveraRecordingStarted() {
		say("recording started");
		recording = true;
	}

	@Override
	public void onGalveraRecordingStopped() {
		say("recording stopped");
		recording = false;
	}

	@Override
	public void onGalveraFaceCamSessionStarted() {
		say("face cam session started");
	}

	@Override
	public void onGalveraFaceCamSessionStopped() {
		say("face cam session stopped");
	}

	@Override
	public void onGalveraFaceCamRecordingPermission(int granted) {
		say("face cam recording permission: " + granted);
	}
}
