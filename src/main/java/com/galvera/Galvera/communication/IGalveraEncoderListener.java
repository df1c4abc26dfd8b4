package com.galvera.Galvera.communication;

import com.galvera.Galvera.encoding.GalveraEncoder;

/**
 * Told when an encoder starts and stops writing its file.
 */
public interface IGalveraEncoderListener {

	/**
	 * The encoder itself is passed, so one listener can tell several encoders apart.
	 */
	void onEncodingStarted(GalveraEncoder encoder);

	void onEncodingStopped(GalveraEncoder encoder);
}
