package com.galvera.Galvera.data.session;

import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An ISO base media file (MP4, M4A) of a session. The file's top-level box layout is checked
 * before parsing: the parser loops forever on a truncated or foreign file, so such a file throws
 * IOException here instead.
 */
public class GalveraIsoFile extends IsoFile {

	public GalveraIsoFile(String filename) throws IOException {
		super(openDataSource(filename));
	}

	/**
	 * The boxes must follow one another and end exactly at the end of the file. A box size of 0
	 * means the box runs to the end of the file, and a size of 1 means a 64-bit size follows the
	 * type.
	 */
	static DataSource openDataSource(String filename) throws IOException {
		File file = new File(filename);
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			long length = in.length();
			long position = 0;
			if (length == 0) {
				throw new IOException(filename + " is empty");
			}
			while (position < length) {
				if (length - position < 8) {
					throw new IOException(filename + " has a truncated box header at " + position);
				}
				in.seek(position);
				// The 32-bit size is read unsigned, so sizes above 2^31 stay positive.
				long size = in.readInt() & 0xffffffffL;
				in.readInt();
				long headerSize = 8;
				if (size == 1) {
					// A 64-bit size needs 16 header bytes.
					if (length - position < 16) {
						throw new IOException(filename + " has a truncated box header at " + position);
					}
					// A 64-bit size above Long.MAX_VALUE reads as negative and fails the check
					// below.
					size = in.readLong();
					headerSize = 16;
				} else if (size == 0) {
					size = length - position;
				}
				// Rejecting sizes smaller than the header makes position always advance, which
				// keeps this loop finite.
				if (size < headerSize || size > length - position) {
					throw new IOException(filename + " is not an ISO media file (box of size " + size + " at " + position + ")");
				}
				position += size;
			}
		} finally {
			in.close();
		}
		// The check's handle is already closed; the data source opens the file again.
		return new FileDataSourceImpl(file);
	}
}
