package com.galvera.Galvera.data;

import android.app.Application;
import android.content.Context;

import com.galvera.Galvera.communication.GalveraApplicationLifecycleListener;
import com.galvera.Galvera.device.GalveraDeviceLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File access for the SDK. Its directories hang off the current activity's files and cache
 * directories, or the application's before the game hands an activity over, and are created when
 * asked for.
 */
public class GalveraFileUtils {

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private static Context getContext() {
		Context context = GalveraApplicationLifecycleListener.getCurrentActivity();
		if (context == null) {
			try {
				// ActivityThread.currentApplication is reached by reflection; when it fails, the
				// context stays null and the directory getters throw NullPointerException.
				context = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			} catch (Exception e) {
				GalveraDeviceLog.warning("No application to store files for: " + e);
			}
		}
		return context;
	}

	private static String getFilesSubdirectory(String name) {
		// For example, a files directory ".../files" gives ".../files/galvera/sessions".
		String path = getContext().getFilesDir().getAbsolutePath() + "/galvera/" + name;
		createDirectory(path);
		return path;
	}

	public static String getDriverDirectory() {
		return getFilesSubdirectory("driver");
	}

	public static String getRecordingSettingsDirectory() {
		return getFilesSubdirectory("settings");
	}

	public static String getSessionsRootDirectory() {
		return getFilesSubdirectory("sessions");
	}

	/**
	 * The application's cache directory on shared storage, where a developer can drop files such
	 * as the local settings override.
	 */
	public static String getExternalPublicApplicationCacheDirectory() {
		Context context = getContext();
		File dir = context.getExternalCacheDir();
		// getExternalCacheDir returns null when shared storage is unavailable; the internal cache
		// is used then.
		if (dir == null) {
			dir = context.getCacheDir();
		}
		createDirectory(dir.getAbsolutePath());
		return dir.getAbsolutePath();
	}

	public static File getFileHandleFor(String path) {
		return new File(path);
	}

	public static boolean fileExists(String path) {
		// A null path gives false instead of throwing.
		return path != null && getFileHandleFor(path).exists();
	}

	public static boolean writeFile(String path, String data) {
		try {
			// Files.write creates or truncates the file; its parent directory must already exist.
			Files.write(getFileHandleFor(path).toPath(), data.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			GalveraDeviceLog.error("Couldn't write " + path + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * The file's text, or null when it can't be read; quiet leaves a missing file unlogged.
	 */
	public static String readFile(String path, boolean quiet) {
		File file = getFileHandleFor(path);
		if (!file.exists()) {
			if (!quiet) {
				GalveraDeviceLog.debug("No file " + path);
			}
			return null;
		}
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			GalveraDeviceLog.error("Couldn't read " + path + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Removes the file when it was last modified more than the given number of days ago.
	 */
	public static boolean removeFileIfOlderThan(String path, int days) {
		File file = getFileHandleFor(path);
		// DAY_MILLIS is a long, so the product is a long: 30 days is 2,592,000,000 ms, which would
		// overflow an int.
		if (file.exists() && System.currentTimeMillis() - file.lastModified() > days * DAY_MILLIS) {
			return file.delete();
		}
		return false;
	}

	public static boolean createDirectory(String path) {
		File dir = getFileHandleFor(path);
		// An existing directory counts as success; mkdirs also creates missing parents.
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean removeFile(String path) {
		return getFileHandleFor(path).delete();
	}

	public static boolean removeDirectory(String path) {
		File dir = getFileHandleFor(path);
		// listFiles gives null for a non-directory or unreadable path; then only the delete is
		// tried. Failed child deletes make the final delete fail.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					removeDirectory(child.getAbsolutePath());
				} else {
					child.delete();
				}
			}
		}
		return dir.delete();
	}

	public static void renameFile(String from, String to) throws IOException {
		// renameTo reports failure by returning false, so it is turned into an IOException here.
		if (!getFileHandleFor(from).renameTo(getFileHandleFor(to))) {
			throw new IOException("Couldn't rename " + from + " to " + to);
		}
	}
}
