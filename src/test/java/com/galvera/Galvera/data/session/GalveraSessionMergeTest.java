/*
 * Exercises GalveraSession.mergeItems on real MP4 clips made by clip and measured back by seconds
 * through the movie header. Listeners are dynamic proxies from recorder that append to the shared
 * heard list, so each test asserts on the order and content of callbacks. The tests cover several
 * cases. A lone clip is reported at once, while several clips are appended later as callers wait
 * for the same result. A merged file that is already there is reused, and a failure reaches every
 * waiting listener. Clips are trimmed to maxRecordingSecondsLength, and the microphone is cut to
 * the screen's length.
 */
package com.galvera.Galvera.data.session;

import static com.galvera.Galvera.data.session.GalveraSessionItemIdentifier.*;
import static org.junit.Assert.*;

import com.coremedia.iso.boxes.MovieHeaderBox;
import com.galvera.Galvera.GalveraTestSupport;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.data.GalveraFileUtils;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalveraSessionMergeTest {

	private GalveraSession session;
	private final ArrayList<String> heard = new ArrayList<String>();

	/** A listener of the interface that notes each call as "method:last argument". */
	static <T> T recorder(Class<T> type, List<String> calls) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			// For merge callbacks the last argument is the filename or the exception. For example,
			// onSessionItemsMergeCompleted(s, SCREEN, "/d/screen_0.mp4") is noted as
			// "onSessionItemsMergeCompleted:/d/screen_0.mp4", while a one-argument session event
			// is noted by its name alone.
			calls.add(method.getName() + (args.length > 1 ? ":" + args[args.length - 1] : ""));
			// Null suffices because the recorded listener methods are void.
			return null;
		}));
	}

	/** A clip of one sample per second, sample i holding the text i; key frames as given (else all). */
	static String clip(GalveraSession session, GalveraSessionItemIdentifier identifier, int seconds, long... keyFrames) throws IOException {
		String path = session.addItem(identifier);
		TextTrackImpl track = new TextTrackImpl() {
			@Override
			public long[] getSyncSamples() {
				// Null means every sample is a sync sample; otherwise the given numbers are
				// 1-based sample numbers, as the key-frame trim test relies on.
				return keyFrames.length > 0 ? keyFrames : null;
			}
		};
		for (int i = 0; i < seconds; i++) {
			// Sample i spans i to i+1 seconds in milliseconds and holds the text of i, so the
			// first sample of a trimmed file shows where the cut fell.
			track.getSubs().add(new TextTrackImpl.Line(i * 1000, i * 1000 + 1000, "" + i));
		}
		GalveraSessionItemTrimTask.writeMovie(new Movie(Arrays.asList(track)), path);
		return path;
	}

	static double seconds(String path) throws IOException {
		try (GalveraIsoFile file = new GalveraIsoFile(path)) {
			MovieHeaderBox header = file.getMovieBox().getMovieHeaderBox();
			// A duration of 5000 at a timescale of 1000 gives 5.0 seconds.
			return (double) header.getDuration() / header.getTimescale();
		}
	}

	@Before
	public void setUp() {
		GalveraTestSupport.startHostActivity();
		// A limit of 0 leaves clips untrimmed: the append test expects 2 + 3 = 5 seconds.
		GalveraNativeBridge.setInt("maxRecordingSecondsLength", 0);
		session = new GalveraSession();
	}

	private void merge(GalveraSessionItemIdentifier identifier) {
		// Every merge in a test records into the same heard list, so later assertions index into
		// it by call order.
		session.mergeItems(identifier, recorder(IGalveraSessionItemMergeListener.class, heard));
	}

	@Test
	public void oneClipIsReportedDirectly() throws Exception {
		String only = clip(session, SCREEN, 2);
		merge(SCREEN);
		// One clip is reported before mergeItems returns, with its own path and no file written.
		assertEquals(Arrays.asList("onSessionItemsMergeCompleted:" + only), heard);
		// a listener may merge again from its callback, and that merge's listener is told too
		session.mergeItems(SCREEN, new IGalveraSessionItemMergeListener() {
			// This nested merge runs inside the outer callback, so heard has its second entry by
			// the time the outer mergeItems returns.
			public void onSessionItemsMergeCompleted(GalveraSession s, GalveraSessionItemIdentifier identifier, String filename) { merge(SCREEN); }
			public void onSessionItemsMergeFailed(GalveraSession s, GalveraSessionItemIdentifier identifier, Exception e) {}
		});
		assertEquals(Arrays.asList("onSessionItemsMergeCompleted:" + only, "onSessionItemsMergeCompleted:" + only), heard);
	}

	@Test
	public void clipsAreAppendedIntoOneFileWhileLaterCallersWait() throws Exception {
		String first = clip(session, SCREEN, 2);
		String second = clip(session, SCREEN, 3);
		merge(SCREEN);
		merge(SCREEN);
		// With two clips, neither listener has been called yet; the second call waits on the first
		// merge instead of being answered at once.
		assertTrue(heard.isEmpty());
		GalveraTestSupport.waitUntil(() -> heard.size() == 2, 10000);

		assertEquals(Arrays.asList("onSessionItemsMergeCompleted:" + first, "onSessionItemsMergeCompleted:" + first), heard);
		// The merged movie replaces the first clip under its path, and the second clip is dropped
		// from the list and from disk.
		assertEquals(Arrays.asList(first), session.getItems(SCREEN));
		// 2 seconds plus 3 seconds.
		assertEquals(5.0, seconds(first), 0.001);
		assertFalse(new File(second).exists());
		// The file under the merged name is only a temporary file and is gone once the result has
		// moved to the first clip's path.
		assertFalse(new File(session.getSessionDirectory() + "/" + SCREEN.getMergedFilename()).exists());
	}

	@Test
	public void aMergedFileAlreadyThereIsReused() throws Exception {
		clip(session, CAMERA, 1);
		clip(session, CAMERA, 1);
		String merged = session.getSessionDirectory() + "/" + CAMERA.getMergedFilename();
		// Existing content at the merged name is returned as it stands, even though it is not a
		// movie, and the two clips are kept.
		GalveraFileUtils.writeFile(merged, "earlier");
		merge(CAMERA);
		assertEquals(Arrays.asList("onSessionItemsMergeCompleted:" + merged), heard);
		assertEquals(2, session.getItems(CAMERA).size());
	}

	@Test
	public void aFailingMergeTellsEveryListener() throws Exception {
		// This first item holds text, not a movie, so the merge fails while reading it.
		GalveraFileUtils.writeFile(session.addItem(MICROPHONE), "not a recording");
		clip(session, MICROPHONE, 1);
		merge(MICROPHONE);
		merge(MICROPHONE);
		GalveraTestSupport.waitUntil(() -> heard.size() == 2, 10000);

		assertTrue(heard.get(1), heard.get(1).startsWith("onSessionItemsMergeFailed:java.io.IOException"));
		// Both waiting listeners get the same exception text.
		assertEquals(heard.get(0), heard.get(1));
		// On failure the clips stay listed and no merged file is left behind.
		assertEquals(2, session.getItems(MICROPHONE).size());
		assertFalse(new File(session.getSessionDirectory() + "/" + MICROPHONE.getMergedFilename()).exists());
	}

	@Test
	public void clipsAreTrimmedToTheLastMaxRecordingSecondsAndTheMicrophoneFollowsTheScreen() throws Exception {
		// With a 4-second limit, a 6-second clip keeps its last 4 seconds, samples 2 to 5.
		GalveraNativeBridge.setInt("maxRecordingSecondsLength", 4);
		String screen = clip(session, SCREEN, 6);
		merge(SCREEN);
		GalveraTestSupport.waitUntil(() -> heard.size() == 1, 10000);

		assertEquals("onSessionItemsMergeCompleted:" + screen, heard.get(0));
		assertEquals(4.0, seconds(screen), 0.001);
		// Byte 2 of the first sample is the character '2', because a text sample starts with a
		// 2-byte length before its text.
		assertEquals('2', MovieCreator.build(screen).getTracks().get(0).getSamples().get(0).asByteBuffer().get(2));
		assertEquals(Arrays.asList(screen), session.getItems(SCREEN));
		// The temporary item used while trimming is removed afterwards.
		assertTrue(session.getItems(SCREEN_TRIM_TMP).isEmpty());

		// A fresh session, so the microphone case starts without the first case's clips.
		session = new GalveraSession();
		String shortScreen = clip(session, SCREEN, 3);
		String microphone = clip(session, MICROPHONE, 5);
		merge(SCREEN);
		// A 3-second screen is under the limit, so as a lone clip it is reported at once and
		// heard.get(1) needs no wait.
		assertEquals("onSessionItemsMergeCompleted:" + shortScreen, heard.get(1));
		// The 5-second microphone clip is cut to the screen's 3 seconds, not to the 4-second
		// limit.
		merge(MICROPHONE);
		GalveraTestSupport.waitUntil(() -> heard.size() == 3, 10000);

		assertEquals("onSessionItemsMergeCompleted:" + microphone, heard.get(2));
		assertEquals(3.0, seconds(shortScreen), 0.001);
		assertEquals(3.0, seconds(microphone), 0.001);
		assertTrue(session.getItems(MICROPHONE_TRIM_TMP).isEmpty());
	}

	@Test
	public void aTrimStartsAtTheKeyFrameBeforeTheCut() throws Exception {
		GalveraNativeBridge.setInt("maxRecordingSecondsLength", 4);
		// Samples 1 and 2 (times 0 s and 1 s) are the only key frames.
		String screen = clip(session, SCREEN, 6, 1, 2);
		merge(SCREEN);
		GalveraTestSupport.waitUntil(() -> heard.size() == 1, 10000);
		// Keeping the last 4 of 6 seconds cuts at sample 3 (2 s). The nearest key frame at or
		// before it is sample 2 (1 s), so 5 seconds remain.
		assertEquals(5.0, seconds(screen), 0.001);
	}
}
