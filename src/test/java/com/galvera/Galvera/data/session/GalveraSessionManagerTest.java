/*
 * Runs GalveraSessionManager.init over a sessions root that already holds a persisted session and
 * a bare directory. It then checks that only the newly opened session's directory remains, with
 * data.json naming its id. It also checks that a listener added to the manager before init hears
 * that session open, close and clean.
 */
package com.galvera.Galvera.data.session;

import static org.junit.Assert.*;

import com.galvera.Galvera.GalveraTestSupport;
import com.galvera.Galvera.data.GalveraFileUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalveraSessionManagerTest {

	@Test
	public void initCleansSessionsLeftOnDiskAndOpensOneWithTheListeners() throws Exception {
		GalveraTestSupport.startHostActivity();
		String root = GalveraSessionManager.getSessionsDirectory();
		GalveraSession earlier = new GalveraSession();
		earlier.addItem(GalveraSessionItemIdentifier.SCREEN);
		earlier.setPersist(true);
		new File(root + "/no-data").mkdirs();
		ArrayList<String> events = new ArrayList<String>();
		GalveraSessionManager.addSessionListener(GalveraSessionMergeTest.recorder(IGalveraSessionListener.class, events));

		GalveraSessionManager.init();

		GalveraSession session = GalveraSessionManager.getCurrentOrLastSession();
		// One entry means the persisted session and the directory without data were both removed
		// by init.
		assertEquals(1, new File(root).list().length);
		String dir = root + "/" + session.getId();
		assertEquals(session.getId(), new JSONObject(GalveraFileUtils.readFile(dir + "/data.json", false)).getString("id"));
		session.clean();
		// onOpen came from init; clean() then reports onClose before onClean.
		assertEquals("[onOpen, onClose, onClean]", events.toString());
		assertFalse(new File(dir).exists());
	}
}
