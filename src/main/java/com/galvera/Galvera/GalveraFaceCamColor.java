package com.galvera.Galvera;

/**
 * An RGBA color with components from 0 to 1.
 */
public class GalveraFaceCamColor {
	/**
	 * The values are stored as given; nothing here keeps them within 0 to 1.
	 */
	public float r;
	public float g;
	public float b;
	public float a;

	public GalveraFaceCamColor(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
}
