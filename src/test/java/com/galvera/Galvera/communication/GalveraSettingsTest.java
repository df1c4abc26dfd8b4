/*
 * Exercises GalveraSettings against a local API server, with settings.json, failsafe.json and
 * cache.json in the recording settings directory. Each test uses one listener that records every
 * outcome as text. The text says whether recording is enabled and, for server answers, lists the
 * changed keys in sorted order. initUntilTheServerAnswers calls init and waits for one more server
 * answer, so any device outcome from the stored file is heard first. The listener is added in
 * setUp and removed in tearDown, because registration is static and would otherwise outlive the
 * test.
 */
package com.galvera.Galvera.communication;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Build;

import com.galvera.Galvera.GalveraTestSupport;
import com.galvera.Galvera.data.GalveraFileUtils;
import com.galvera.stubs.GalveraApiServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GalveraSettings against the stand-in API server, with the device's files in the host activity's directories. */
@RunWith(RobolectricTestRunner.class)
public class GalveraSettingsTest {

	private final GalveraApiServer server = new GalveraApiServer();
	private final List<String> heard = new CopyOnWriteArrayList<>();
	/**
	 * Sorts the diff array in place so the reported key order is fixed, for example [debug,
	 * recording-enabled].
	 */
	private final GalveraSettings.IGalveraSettingsLoadedListener listener = new GalveraSettings.IGalveraSettingsLoadedListener() {
		public void onSettingsLoadedFromServer(String[] diff) {
			Arrays.sort(diff);
			heard.add("server " + GalveraSettings.recordingEnabled() + " " + Arrays.toString(diff));
		}
		public void onSettingsLoadedFromDevice() { heard.add("device " + GalveraSettings.recordingEnabled()); }
		public void onSettingsLoadFailed() { heard.add("failed"); }
	};
	/**
	 * Holds settings.json, failsafe.json and cache.json; it is read after the host activity
	 * exists.
	 */
	private String dir;

	@Before
	public void setUp() throws Exception {
		server.start().pointSdkAtServer();
		Activity host = GalveraTestSupport.startHostActivity();
		// a release-signed game: no debug certificate
		dir = GalveraFileUtils.getRecordingSettingsDirectory();
		GalveraSettings.addListener(listener);
	}

	@After
	public void tearDown() {
		GalveraSettings.removeListener(listener);
		server.stop();
	}

	private void initUntilTheServerAnswers() {
		// Counts the server answers before init, so the wait ends at the answer caused by this
		// call and not at an earlier one.
		long answers = heard.stream().filter(h -> h.startsWith("server")).count();
		GalveraSettings.init();
		GalveraTestSupport.waitUntil(() -> heard.stream().filter(h -> h.startsWith("server")).count() > answers, 30000);
	}

	private void writeSettings(String build, String os) {
		// Writes stored settings that turn recording on, tagged with the given build and OS
		// release, so a test can make them match this device or differ from it.
		GalveraFileUtils.writeFile(dir + "/settings.json", "{\"recording-enabled\":true,\"build\":\"" + build + "\",\"ro.build.version.release\":\"" + os + "\"}");
	}

	@Test
	public void serverSettingsAreSavedAndTheirChangedKeysReported() throws Exception {
		initUntilTheServerAnswers();
		// With no stored file yet, the first outcome is a server answer with recording on.
		assertTrue(heard.get(0).startsWith("server true"));
		JSONObject saved = new JSONObject(GalveraFileUtils.readFile(dir + "/settings.json", false));
		assertEquals("1530", saved.getString("build"));
		assertEquals(Build.VERSION.RELEASE, saved.getString("ro.build.version.release"));
		// The server's debug text ends with its reason for the verdict.
		assertTrue(saved.getString("debug").endsWith("\nmodel not listed as unsupported: recording enabled"));

		server.unsupportedModels.add(Build.MODEL);
		initUntilTheServerAnswers();
		initUntilTheServerAnswers();
		// Once the model is listed as unsupported, the first init reads true from the stored file
		// and the server then turns recording off, changing debug and recording-enabled. The
		// second init reads false from the file, and the server changes nothing.
		assertEquals(Arrays.asList("device true", "server false [debug, recording-enabled]", "device false", "server false []"),
				heard.subList(1, heard.size()));
	}

	@Test
	public void theSettingsFileIsReadFirstUnlessItIsStale() {
		File file = new File(dir, "settings.json");
		GalveraFileUtils.writeFile(file.getPath(), "{\"recording-enabled\":false,\"build\":\"1530\"}");
		// a one-time listener that adds another from its callback: that one hears the next outcome
		GalveraSettings.addListener(new GalveraSettings.IGalveraSettingsLoadedListener() {
			public void onSettingsLoadedFromServer(String[] diff) {}
			// Registers the test listener a second time as one-time, so the next server answer is
			// heard twice and the one after it only once.
			public void onSettingsLoadedFromDevice() { GalveraSettings.addListener(listener, true); }
			public void onSettingsLoadFailed() {}
		}, true);
		initUntilTheServerAnswers();
		GalveraFileUtils.writeFile(file.getPath(), "{\"recording-enabled\":false,\"build\":\"1530\"}");
		// Ages the file by 6 × 24 × 3600 × 1000 = 518,400,000 ms, six days. It then counts as
		// stale, so the second init skips the device read and only the server is heard.
		file.setLastModified(System.currentTimeMillis() - 6 * 24 * 3600 * 1000L);
		initUntilTheServerAnswers();
		assertEquals(Arrays.asList("device false", "server true [debug, recording-enabled, ro.build.version.release]",
				"server true [debug, recording-enabled, ro.build.version.release]", "server true []"), heard);
	}

	@Test
	public void recordingStaysOffAfterAFailsafeMarkAndForSettingsOfAnotherOsOrBuild() {
		String os = Build.VERSION.RELEASE;
		// Failsafe mark 1 for build 1530, written before any init.
		GalveraFileUtils.writeFile(dir + "/failsafe.json", "{\"1530\":1}");
		writeSettings("1530", os);
		initUntilTheServerAnswers();
		writeSettings("1530", "4.4");
		initUntilTheServerAnswers();
		writeSettings("1520", os);
		initUntilTheServerAnswers();
		// Each init reads a file that enables recording, yet the device outcome is false: first
		// because of the failsafe mark, then because of an older OS release, then because of build
		// 1520. Each server answer then lists the keys that differ from that file.
		assertEquals(Arrays.asList("device false", "server false [debug]",
				"device false", "server true [debug, ro.build.version.release]",
				"device false", "server true [build, debug]"), heard);
		// the OS upgrade cleared the mark
		assertEquals("{\"1530\":0}", GalveraFileUtils.readFile(dir + "/failsafe.json", false));
	}

	@Test
	public void failsafeMarksAddUpUntilTheEngineConfirmsThroughTheBridge() {
		initUntilTheServerAnswers();
		// Each call adds its argument to the mark for build 1530, so two calls with 1 give 2.
		GalveraSettings.failsafeMark(1);
		GalveraSettings.failsafeMark(1);
		assertEquals("{\"1530\":2}", GalveraFileUtils.readFile(dir + "/failsafe.json", false));
		// While the bridge's failsafe flag is false, the stored mark is returned; setting the flag
		// to true resets the mark to 0.
		GalveraNativeBridge.setBoolean("failsafe", false);
		assertEquals(2, GalveraSettings.getFailsafeMark());
		GalveraNativeBridge.setBoolean("failsafe", true);
		assertEquals(0, GalveraSettings.getFailsafeMark());
	}

	@Test
	public void glKeysAreCachedWhenEglExtensionsArriveAndRestoredOnTheNextInit() throws Exception {
		initUntilTheServerAnswers();
		// GL_VENDOR is set before EGL_EXTENSIONS arrives and is not cached yet. targetFPS is set
		// as well, to show that it stays out of the cache.
		GalveraNativeBridge.setString("GL_VENDOR", "Mesa");
		GalveraNativeBridge.setInt("targetFPS", 30);
		assertFalse(GalveraSettings.hasCachedData());
		// Setting EGL_EXTENSIONS is the step that writes cache.json.
		GalveraNativeBridge.setString("EGL_EXTENSIONS", "EGL_KHR_image_base");
		JSONObject cache = new JSONObject(GalveraFileUtils.readFile(dir + "/cache.json", false));
		assertEquals("Mesa", cache.getString("GL_VENDOR"));
		assertFalse(cache.has("targetFPS"));

		// Both keys are removed before the next init, so their return shows the values were
		// restored from the cache file.
		GalveraNativeBridge.removeKey("GL_VENDOR");
		GalveraNativeBridge.removeKey("EGL_EXTENSIONS");
		initUntilTheServerAnswers();
		assertEquals("Mesa", GalveraNativeBridge.getString("GL_VENDOR", null));
		assertEquals("EGL_KHR_image_base", GalveraNativeBridge.getString("EGL_EXTENSIONS", null));
	}
}
