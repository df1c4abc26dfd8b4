/*
 * Checks GalveraLiveFaceCam's preview settings and its static conversions between the
 * preview-origin and recording-mode enums and their int and string forms. The settings are held by
 * the engine through the bridge rather than by the instance, so a new GalveraLiveFaceCam reads
 * back what another one set.
 */
package com.galvera.Galvera.facecam;

import static com.galvera.Galvera.GalveraFaceCamPreviewOrigin.*;
import static com.galvera.Galvera.GalveraFaceCamRecordingMode.*;
import static com.galvera.Galvera.facecam.GalveraLiveFaceCam.*;
import static org.junit.Assert.*;

import com.galvera.Galvera.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The preview settings the engine draws with, in a JVM of their own so that their defaults show. */
@RunWith(RobolectricTestRunner.class)
public class GalveraLiveFaceCamPreviewTest {

	@Test
	public void previewSettingsRoundTripThroughTheBridgeWithTheirDefaults() {
		GalveraLiveFaceCam faceCam = new GalveraLiveFaceCam();
		// Defaults in describe's order: visible, side width, border width, x, y, origin, texture
		// id, texture width, texture height, then border RGBA.
		assertEquals("true 256 2 64 64 TOP_LEFT 0 0 0 1.0,1.0,1.0,1.0", describe(faceCam));
		faceCam.setPreviewVisible(false);
		faceCam.setPreviewSideWidth(320);
		faceCam.setPreviewBorderWidth(4);
		faceCam.setPreviewPositionX(10);
		faceCam.setPreviewPositionY(20);
		faceCam.setPreviewOrigin(BOTTOM_RIGHT);
		faceCam.setTargetTextureId(7);
		faceCam.setTargetTextureWidth(512);
		faceCam.setTargetTextureHeight(256);
		// Color components in r, g, b, a order, matching describe's output.
		faceCam.setPreviewBorderColor(new GalveraFaceCamColor(0.5f, 0.25f, 0f, 0.75f));
		// Another instance reads what the engine holds.
		assertEquals("false 320 4 10 20 BOTTOM_RIGHT 7 512 256 0.5,0.25,0.0,0.75", describe(new GalveraLiveFaceCam()));
	}

	private static String describe(GalveraLiveFaceCam f) {
		// The color's r, g, b and a fields are joined by commas after the space-separated scalars.
		GalveraFaceCamColor c = f.getPreviewBorderColor();
		return f.getPreviewVisible() + " " + f.getPreviewSideWidth() + " " + f.getPreviewBorderWidth() + " "
				+ f.getPreviewPositionX() + " " + f.getPreviewPositionY() + " " + f.getPreviewOrigin() + " "
				+ f.getTargetTextureId() + " " + f.getTargetTextureWidth() + " " + f.getTargetTextureHeight() + " "
				+ c.r + "," + c.g + "," + c.b + "," + c.a;
	}

	@Test
	public void originAndRecordingModeConversions() {
		GalveraFaceCamPreviewOrigin[] origins = { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT };
		String[] names = { "TopLeft", "TopRight", "BottomLeft", "BottomRight" };
		// Index i is checked both ways, against ints and names, so the four corners map one to one
		// onto 0 to 3 and onto the names.
		for (int i = 0; i < 4; i++) {
			assertEquals(i, previewOriginToInt(origins[i]));
			// intToPreviewOrigin is checked here only for 0 to 3; other values are covered below.
			assertEquals(origins[i], intToPreviewOrigin(i));
			assertEquals(names[i], originToString(origins[i]));
			assertEquals(origins[i], stringToOrigin(names[i]));
		}
		// Unknown values give the top left corner; names are case-sensitive.
		assertEquals(TOP_LEFT, intToPreviewOrigin(9));
		assertEquals(TOP_LEFT, stringToOrigin("bottomRight"));
		// Null is handled like any unknown name rather than failing.
		assertEquals(TOP_LEFT, stringToOrigin(null));

		// Audio is 0 and video 1, unlike the enum's order; unknown values mean video.
		GalveraFaceCamRecordingMode[] modes = { RECORD_AUDIO, RECORD_VIDEO, PASS_THROUGH };
		// Each mode round-trips through its int.
		for (int i = 0; i < 3; i++) {
			assertEquals(i, recordingModeToInt(modes[i]));
			assertEquals(modes[i], intToRecordingMode(i));
		}
		assertEquals(RECORD_VIDEO, intToRecordingMode(-1));
	}
}
