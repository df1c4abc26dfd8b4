package com.galvera.Galvera;

/**
 * The screen corner that the face cam preview position is measured from.
 */
public enum GalveraFaceCamPreviewOrigin {
	TOP_LEFT,
	TOP_RIGHT,
	BOTTOM_LEFT,
	BOTTOM_RIGHT,
}
