package com.galvera.Galvera.encoding;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.DisplayMetrics;

import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.GalveraDeviceLog;

import java.util.ArrayList;

import org.json.JSONArray;

/*
 * The device's encoders, and the ones the recording uses.
 */
@SuppressLint("NewApi")
@TargetApi(16)
public class GalveraCodecInfo {

	private static final String MIME_AVC = "video/avc";
	private static final String MIME_MPEG4 = "video/mp4v-es";
	private static final String MIME_AAC = "audio/mp4a-latm";

	/**
	 * Video mime types in order of preference.
	 */
	private static final String[] VIDEO_MIME_TYPES = { MIME_AVC, MIME_MPEG4 };

	/**
	 * The YUV layouts a frame can be copied into without a surface, in order of preference.
	 */
	private static final int[] BUFFER_COLOR_FORMATS = {
		MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
		MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
	};

	/**
	 * The mime type is kept with the encoder because one encoder can accept several types.
	 */
	public static class GalveraCodec {
		public MediaCodecInfo codec;
		public String mimeType;

		GalveraCodec(MediaCodecInfo codec, String mimeType) {
			this.codec = codec;
			this.mimeType = mimeType;
		}
	}

	/**
	 * Null until chooseCodecs runs, and when the device has no usable encoder.
	 * GalveraEncoder.createInstance refuses without a video codec.
	 */
	public static GalveraCodec videoCodec = null;
	public static GalveraCodec audioCodec = null;

	/**
	 * Stores the names of the device's encoders for each type in the bridge as JSON arrays.
	 */
	public static void queryCodecs() {
		// Each value is a JSON array of names, "[]" when the device has none.
		GalveraNativeBridge.setString("encoder-avc", namesOf(encodersFor(MIME_AVC)));
		GalveraNativeBridge.setString("encoder-mpeg4", namesOf(encodersFor(MIME_MPEG4)));
		GalveraNativeBridge.setString("encoder-aac", namesOf(encodersFor(MIME_AAC)));
	}

	/**
	 * Picks the first video encoder, AVC before MPEG-4, that takes either a surface or a known YUV
	 * layout, and the first AAC encoder. Sets the color format and surface mode of the chosen
	 * video encoder, and the screen size as video size while none is set.
	 */
	public static void chooseCodecs() {
		GalveraCodec video = null;
		// 0 stands for no usable format, as colorFormatFor returns.
		int colorFormat = 0;

		for (String mimeType : VIDEO_MIME_TYPES) {
			for (MediaCodecInfo info : encodersFor(mimeType)) {
				// Overwritten for every candidate, so after a fruitless search it is 0.
				colorFormat = colorFormatFor(info.getCapabilitiesForType(mimeType).colorFormats);
				if (colorFormat != 0) {
					video = new GalveraCodec(info, mimeType);
					break;
				}
			}
			if (video != null) {
				break;
			}
		}

		ArrayList<MediaCodecInfo> audioEncoders = encodersFor(MIME_AAC);
		// Chosen independently of video; audioCodec stays null without an AAC encoder, while video
		// can still be chosen.
		audioCodec = audioEncoders.isEmpty() ? null : new GalveraCodec(audioEncoders.get(0), MIME_AAC);
		videoCodec = video;

		if (video == null) {
			GalveraDeviceLog.warning("No usable video encoder found");
			return;
		}

		GalveraNativeBridge.setBoolean("encoder-has-surface", colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		GalveraNativeBridge.setInt("color-format", colorFormat);

		// A size already set is kept; only a missing or non-positive one is replaced.
		if (GalveraNativeBridge.getInt("width", 0) <= 0 || GalveraNativeBridge.getInt("height", 0) <= 0) {
			// Encoders want sizes in whole 16 pixel macroblocks.
			DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
			// Clearing the low four bits rounds down to a multiple of 16: 1080 becomes 1072, and
			// 1920 stays 1920.
			GalveraNativeBridge.setInt("width", metrics.widthPixels & ~15);
			GalveraNativeBridge.setInt("height", metrics.heightPixels & ~15);
		}

		GalveraDeviceLog.info("Chose " + video.codec.getName() + " (" + video.mimeType + ", color format " + colorFormat + ")"
				+ (audioCodec != null ? " and " + audioCodec.codec.getName() : ""));
	}

	/**
	 * A surface when the encoder takes one (API 18 and later), else the first known YUV layout it
	 * takes, else 0.
	 */
	private static int colorFormatFor(int[] colorFormats) {
		// Surface input needs API 18; below that only the buffer layouts are considered.
		if (Build.VERSION.SDK_INT >= 18 && contains(colorFormats, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)) {
			return MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
		}
		for (int format : BUFFER_COLOR_FORMATS) {
			if (contains(colorFormats, format)) {
				return format;
			}
		}
		return 0;
	}

	private static boolean contains(int[] values, int value) {
		for (int v : values) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	private static ArrayList<MediaCodecInfo> encodersFor(String mimeType) {
		ArrayList<MediaCodecInfo> encoders = new ArrayList<MediaCodecInfo>();
		// The platform's list order decides which encoder comes first.
		int count = MediaCodecList.getCodecCount();
		for (int i = 0; i < count; i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			if (info.isEncoder()) {
				for (String type : info.getSupportedTypes()) {
					// Type names are compared ignoring case.
					if (type.equalsIgnoreCase(mimeType)) {
						encoders.add(info);
						break;
					}
				}
			}
		}
		return encoders;
	}

	private static String namesOf(ArrayList<MediaCodecInfo> codecs) {
		JSONArray names = new JSONArray();
		for (MediaCodecInfo info : codecs) {
			names.put(info.getName());
		}
		return names.toString();
	}
}
