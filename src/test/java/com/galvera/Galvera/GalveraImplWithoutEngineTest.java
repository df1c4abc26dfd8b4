/*
 * Checks the SDK when the native library cannot load. Construction sets the JNI state to DISABLED,
 * and developer data is dropped because no session exists. initGalvera still returns true and
 * reports readiness with 0, and recording neither starts nor counts as supported.
 */
package com.galvera.Galvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galvera.Galvera.data.session.GalveraSessionManager;
import com.galvera.Galvera.properties.GalveraSdkProperties;
import com.galvera.Galvera.properties.GalveraSdkProperties.GalveraJNIState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Run by its own surefire execution, with no libgalvera on the library path.
 */
@RunWith(RobolectricTestRunner.class)
public class GalveraImplWithoutEngineTest {

	@Test
	public void withoutTheLibraryTheSdkIsDisabledAndItsControlsDoNothing() {
		Activity activity = GalveraTestSupport.startHostActivity();
		GalveraImpl galvera = new GalveraImpl();
		assertEquals(GalveraJNIState.DISABLED, GalveraSdkProperties.JNI_STATE);

		galvera.mergeSessionDeveloperData("{\"score\": 1}");
		// No session is created while the engine is disabled, so the merged data has nowhere to
		// go.
		assertNull(GalveraSessionManager.getCurrentOrLastSession());

		final List<String> heard = new ArrayList<String>();
		assertTrue(galvera.initGalvera(new GalveraTestSupport.HeardListener(heard), activity));
		assertEquals("ready for recording 0", heard.get(0));

		galvera.startRecording();
		assertFalse(galvera.isRecording());
		assertFalse(galvera.isRecordingSupported());
	}
}
