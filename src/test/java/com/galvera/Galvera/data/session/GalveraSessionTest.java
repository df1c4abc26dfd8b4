/*
 * Tests GalveraSession against its own directory. It covers how addItem names clip files per
 * identifier and evicts the oldest past a count, and how the preferred screen and commentary
 * identifiers are picked. It also covers how persist governs clean, how metadata objects merge key
 * by key, and how a thumbnail is made once and then reused. Listener events come through
 * GalveraSessionMergeTest.recorder and real clips through its clip helper.
 */
package com.galvera.Galvera.data.session;

import static com.galvera.Galvera.data.session.GalveraSessionItemIdentifier.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.galvera.Galvera.GalveraTestSupport;
import com.galvera.Galvera.data.GalveraFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class GalveraSessionTest {

	private GalveraSession session;
	private String dir;

	@Before
	public void setUp() {
		GalveraTestSupport.startHostActivity();
		session = new GalveraSession();
		dir = session.getSessionDirectory();
	}

	@Test
	public void addItemNamesClipsByIdentifierAndDropsTheOldestPastTheLimit() {
		// A leftover file already holds the next name; addItem deletes it and returns the path
		// empty.
		GalveraFileUtils.writeFile(dir + "/screen_0.mp4", "stale");
		assertEquals(dir + "/screen_0.mp4", session.addItem(SCREEN));
		assertFalse(new File(dir + "/screen_0.mp4").exists());
		// Each identifier numbers its own files and has its own extension, so the microphone also
		// starts at 0.
		assertEquals(dir + "/microphone_0.m4a", session.addItem(MICROPHONE));
		// The limit counts the clips kept besides the new one. [0] stays [0,1] here, and the next
		// call drops screen_0 to give [1,2].
		session.addItem(SCREEN, 1);
		session.addItem(SCREEN, 1);
		assertEquals(Arrays.asList(dir + "/screen_1.mp4", dir + "/screen_2.mp4"), session.getItems(SCREEN));
		session.removeItems(SCREEN);
		// Numbering restarts at 0 once the list is empty.
		assertEquals(dir + "/screen_0.mp4", session.addItem(SCREEN));
		// removing an older clip frees no name that a newer one holds
		session.addItem(SCREEN);
		session.removeItem(SCREEN, dir + "/screen_0.mp4");
		// With screen_1 still listed, the freed screen_0 is not reused; the next name is screen_2.
		assertEquals(dir + "/screen_2.mp4", session.addItem(SCREEN));
		assertEquals(Arrays.asList(dir + "/screen_1.mp4", dir + "/screen_2.mp4"), session.getItems(SCREEN));
	}

	@Test
	public void preferredIdentifiersFavourTrimmedOutput() {
		// With no items at all, neither preference has anything to return.
		assertNull(session.getPreferredScreenIdentifier());
		assertNull(session.getPreferredCommentaryIdentifier());
		session.addItem(SCREEN);
		session.addItem(MICROPHONE);
		assertEquals(SCREEN, session.getPreferredScreenIdentifier());
		assertEquals(MICROPHONE, session.getPreferredCommentaryIdentifier());
		session.addItem(SCREEN_TRIMMED);
		session.addItem(CAMERA);
		// A trimmed screen is preferred over the untrimmed one.
		assertEquals(SCREEN_TRIMMED, session.getPreferredScreenIdentifier());
		// The camera is preferred over the microphone as commentary.
		assertEquals(CAMERA, session.getPreferredCommentaryIdentifier());
		assertEquals(CAMERA, session.getPreferredCommentaryIdentifier(SCREEN));
		// For a trimmed screen, neither untrimmed CAMERA nor MICROPHONE qualifies.
		assertNull(session.getPreferredCommentaryIdentifier(SCREEN_TRIMMED));
		session.addItem(MICROPHONE_TRIMMED);
		assertEquals(MICROPHONE_TRIMMED, session.getPreferredCommentaryIdentifier(SCREEN_TRIMMED));
	}

	@Test
	public void persistKeepsFilesUntilCleanedWithoutIt() throws Exception {
		ArrayList<String> events = new ArrayList<String>();
		session.addSessionListener(GalveraSessionMergeTest.recorder(IGalveraSessionListener.class, events));
		session.setPersist(true);
		// setPersist writes data.json at once, with the flag in it.
		assertTrue(new JSONObject(GalveraFileUtils.readFile(dir + "/data.json", false)).getBoolean("persist"));
		session.clean();
		assertTrue(new File(dir + "/data.json").exists());
		// While persisting, clean keeps the files, leaves the session uncleaned and, as the event
		// list shows, reports nothing.
		assertFalse(session.isCleaned());

		session.setPersist(false);
		session.clean();
		assertTrue(session.isCleaned());
		assertFalse(new File(dir).exists());
		// A single close and clean pair from the second clean; the first produced no events.
		assertEquals("[onClose, onClean]", events.toString());
		session.setPersist(false);
		// Setting persist again after cleaning does not bring back the directory or data.json.
		assertFalse(new File(dir).exists());
	}

	@Test
	public void metadataIsMergedWithLaterKeysWinning() throws Exception {
		session.setDeveloperMetadata(new JSONObject("{\"level\":1,\"mode\":\"hard\"}"));
		session.setDeveloperMetadata(new JSONObject("{\"level\":2}"));
		session.setClientMetadata(new JSONObject("{\"camera_corner\":\"top_left\"}"));
		session.setClientMetadata(new JSONObject("{\"os\":\"android\"}"));
		JSONObject developer = session.getDeveloperMetadata();
		// Two keys: level from the second call overwrote 1 with 2, and mode from the first call
		// was kept.
		assertEquals(2, developer.length());
		assertEquals(2, developer.getInt("level"));
		assertEquals("hard", developer.getString("mode"));
		assertEquals(2, session.getClientMetadata().length());
		assertEquals("top_left", session.getClientMetadata().getString("camera_corner"));
	}

	@Test
	public void thumbnailIsMadeFromTheFirstScreenClipOnceAndReused() throws Exception {
		assertNull(session.getOrGenerateThumbnailForSession());
		String screen = GalveraSessionMergeTest.clip(session, SCREEN, 1);
		// With no frame retrievable from the clip, no thumbnail is made and no THUMBNAIL item is
		// left.
		assertNull(session.getOrGenerateThumbnailForSession());
		assertTrue(session.getItems(THUMBNAIL).isEmpty());

		// Registers a decodable frame at time 0 for that clip's path.
		ShadowMediaMetadataRetriever.addFrame(screen, 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		String thumbnail = session.getOrGenerateThumbnailForSession();
		assertTrue(thumbnail.endsWith(".jpg") && new File(thumbnail).length() > 0);
		new File(screen).delete();
		// The stored thumbnail is returned even after its source clip is deleted, so it is not
		// regenerated.
		assertEquals(thumbnail, session.getOrGenerateThumbnailForSession());
	}
}
