package com.galvera.Galvera;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.galvera.Galvera.device.GalveraDeviceLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalveraUtils {

	/**
	 * The MD5 digest of the UTF-8 text as 32 hex digits.
	 */
	public static String Md5(String text) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
		// BigInteger(1, …) reads the digest as positive, and %032X pads with leading zeros, so a
		// digest starting with zero bytes still gives 32 upper-case digits.
		return String.format("%032X", new BigInteger(1, digest));
	}

	/**
	 * Keys become their String.valueOf text, so a null key becomes "null". A value that JSONObject
	 * refuses, such as a non-finite double, is logged and left out; the other keys are kept.
	 */
	public static JSONObject toJSON(Map<?, ?> map) {
		JSONObject json = new JSONObject();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			try {
				json.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
			} catch (JSONException e) {
				GalveraDeviceLog.debug("Skipping key " + entry.getKey() + ": " + e.getMessage());
			}
		}
		return json;
	}

	/**
	 * Maps, collections and arrays become JSON objects and arrays; null becomes JSONObject.NULL and
	 * other values are kept as they are.
	 */
	public static Object toJSON(Object value) throws JSONException {
		if (value == null) {
			return JSONObject.NULL;
		} else if (value instanceof Map) {
			return toJSON((Map<?, ?>) value);
		} else if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value) {
				array.put(toJSON(item));
			}
			return array;
		} else if (value.getClass().isArray()) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
				array.put(toJSON(java.lang.reflect.Array.get(value, i)));
			}
			return array;
		}
		// Strings, numbers, booleans and any other value go in unchanged; JSONObject decides
		// whether it accepts them.
		return value;
	}

	/**
	 * Deep equality: the same keys, nested objects and arrays compared by content.
	 */
	public static boolean compareJSON(JSONObject a, JSONObject b) throws JSONException {
		// Equal lengths plus every key of a being found in b means both hold the same keys.
		if (a.length() != b.length()) {
			return false;
		}
		Iterator<String> keys = a.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (!b.has(key) || !compareValues(a.get(key), b.get(key))) {
				return false;
			}
		}
		return true;
	}

	private static boolean compareValues(Object a, Object b) throws JSONException {
		if (a instanceof JSONObject && b instanceof JSONObject) {
			return compareJSON((JSONObject) a, (JSONObject) b);
		} else if (a instanceof JSONArray && b instanceof JSONArray) {
			JSONArray arrayA = (JSONArray) a;
			JSONArray arrayB = (JSONArray) b;
			if (arrayA.length() != arrayB.length()) {
				return false;
			}
			for (int i = 0; i < arrayA.length(); i++) {
				if (!compareValues(arrayA.get(i), arrayB.get(i))) {
					return false;
				}
			}
			return true;
		}
		// Plain values use equals, so Integer 1 and Long 1 count as different.
		return a.equals(b);
	}

	/**
	 * One object holding the keys of all given objects; where two hold a key, the later one wins.
	 * Null entries are skipped.
	 */
	public static JSONObject mergeJSONObjects(JSONObject[] objects) {
		JSONObject merged = new JSONObject();
		for (JSONObject object : objects) {
			if (object == null) {
				continue;
			}
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					merged.put(key, object.get(key));
				} catch (JSONException e) {
				}
			}
		}
		return merged;
	}

	/**
	 * Writes the video's first frame as a JPEG image; false when no frame can be had or written.
	 */
	public static boolean createThumbnailFromVideo(String src, String dst) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(src);
			Bitmap frame = retriever.getFrameAtTime(0);
			if (frame == null) {
				return false;
			}
			try (FileOutputStream out = new FileOutputStream(dst)) {
				// JPEG quality 80 on the 0 to 100 scale.
				return frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
		} catch (RuntimeException | IOException e) {
			GalveraDeviceLog.debug("Thumbnail creation failed: " + e.getMessage());
			return false;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
			}
		}
	}
}
