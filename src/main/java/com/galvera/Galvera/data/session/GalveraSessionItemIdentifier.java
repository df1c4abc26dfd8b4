package com.galvera.Galvera.data.session;

/**
 * The kinds of files a session keeps. Each kind has its own file names under the session
 * directory, so clips of different kinds never collide.
 */
public enum GalveraSessionItemIdentifier {

	/**
	 * File names are built from the constant's name and extension, so renaming a constant renames
	 * its files.
	 */
	SCREEN("mp4", true),
	SCREEN_TRIMMED("mp4", true),
	SCREEN_TRIM_TMP("mp4", false),
	CAMERA("mp4", true),
	CAMERA_TRIMMED("mp4", true),
	MICROPHONE("m4a", true),
	MICROPHONE_TRIMMED("m4a", true),
	MICROPHONE_TRIM_TMP("m4a", false),
	THUMBNAIL("jpg", false);

	private final String extension;
	private final boolean needsMerge;

	private GalveraSessionItemIdentifier(String extension, boolean needsMerge) {
		this.extension = extension;
		this.needsMerge = needsMerge;
	}

	/**
	 * For example, SCREEN with index 2 gives "screen_2.mp4".
	 */
	public String getFileName(int index) {
		return this.name().toLowerCase() + "_" + index + "." + this.extension;
	}

	public String getExtension() {
		return this.extension;
	}

	/**
	 * Recorded clips of one kind are appended into a single file before use. Thumbnails and the
	 * temporary output of a trim are single files and are never merged.
	 */
	public boolean typeNeedsMerge() {
		return this.needsMerge;
	}

	/**
	 * The merged file's name never matches a clip name, so a merged file left in the session
	 * directory can be told apart from the clips. For example, SCREEN gives "screen_merged.mp4".
	 */
	public String getMergedFilename() {
		return this.name().toLowerCase() + "_merged." + this.extension;
	}
}
