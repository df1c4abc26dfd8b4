/*
 * Registers codecs in Robolectric's ShadowMediaCodecList and checks two steps. queryCodecs records
 * encoder names per format as JSON arrays in GalveraNativeBridge, and chooseCodecs picks the video
 * and audio encoders and writes the surface flag, color format and frame size to the bridge. The
 * phases share static state in GalveraCodecInfo and the bridge, so their order counts: the width
 * set before the second phase must survive it, and each reset clears codecs chosen earlier.
 */
package com.galvera.Galvera.encoding;

import static android.media.MediaCodecInfo.CodecCapabilities.*;
import static org.junit.Assert.*;

import android.content.res.Resources;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.galvera.Galvera.communication.GalveraNativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The device's encoders (Robolectric's codec list) as listed and as chosen for recording. */
@RunWith(RobolectricTestRunner.class)
public class GalveraCodecInfoTest {

	/**
	 * Builds one encoder or decoder with a single capability for the given MIME type and color
	 * formats; GalveraRecordingTest and GalveraTrackInfoTest reuse it.
	 */
	public static MediaCodecInfo codec(String name, boolean encoder, String mime, int... colorFormats) {
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, mime);
		return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(CodecCapabilitiesBuilder
				.newBuilder().setMediaFormat(format).setIsEncoder(encoder).setColorFormats(colorFormats).build()).build();
	}

	@Test
	public void encodersAreListedAndTheFirstUsableOnesChosen() {
		// A decoder, so it must not appear in any encoder list.
		ShadowMediaCodecList.addCodec(codec("avc.dec", false, "video/avc", COLOR_FormatYUV420Planar));
		// Listed under AVC below even though its only color format later rules it out as the video
		// choice.
		ShadowMediaCodecList.addCodec(codec("avc.rgb", true, "video/avc", COLOR_Format32bitARGB8888));
		ShadowMediaCodecList.addCodec(codec("mp4v.enc", true, "video/mp4v-es", COLOR_FormatYUV420Planar, COLOR_FormatSurface));
		ShadowMediaCodecList.addCodec(codec("aac.enc", true, "audio/mp4a-latm"));
		GalveraCodecInfo.queryCodecs();
		// Keys use short format names such as avc, mpeg4 and aac rather than MIME types.
		assertEquals("[\"avc.rgb\"]", GalveraNativeBridge.getString("encoder-avc", null));
		assertEquals("[\"mp4v.enc\"]", GalveraNativeBridge.getString("encoder-mpeg4", null));
		assertEquals("[\"aac.enc\"]", GalveraNativeBridge.getString("encoder-aac", null));

		// No AVC encoder takes a known layout: MPEG-4, fed through a surface.
		GalveraCodecInfo.chooseCodecs();
		assertEquals("mp4v.enc", GalveraCodecInfo.videoCodec.codec.getName());
		assertEquals("video/mp4v-es", GalveraCodecInfo.videoCodec.mimeType);
		assertEquals("aac.enc", GalveraCodecInfo.audioCodec.codec.getName());
		assertTrue(GalveraNativeBridge.getBoolean("encoder-has-surface", false));
		// Surface input is chosen over the planar YUV format that the same encoder also offers.
		assertEquals(COLOR_FormatSurface, GalveraNativeBridge.getInt("color-format", 0));
		// Height is the display height rounded down to a multiple of 16 by clearing the low four
		// bits; for example, 1000 & ~15 is 992.
		assertEquals(Resources.getSystem().getDisplayMetrics().heightPixels & ~15, GalveraNativeBridge.getInt("height", 0));

		// An AVC encoder with a YUV layout comes first; a size already set stays.
		GalveraNativeBridge.setInt("width", 640);
		ShadowMediaCodecList.reset();
		ShadowMediaCodecList.addCodec(codec("mp4v.enc", true, "video/mp4v-es", COLOR_FormatSurface));
		// Listed second, yet chosen over mp4v.enc; of its two YUV formats, the semi-planar one is
		// taken.
		ShadowMediaCodecList.addCodec(codec("avc.yuv", true, "video/avc", COLOR_FormatYUV420Planar, COLOR_FormatYUV420SemiPlanar));
		GalveraCodecInfo.chooseCodecs();
		assertEquals("avc.yuv", GalveraCodecInfo.videoCodec.codec.getName());
		// No audio encoder is registered now, and the earlier choice is cleared rather than kept.
		assertNull(GalveraCodecInfo.audioCodec);
		assertFalse(GalveraNativeBridge.getBoolean("encoder-has-surface", true));
		assertEquals(COLOR_FormatYUV420SemiPlanar, GalveraNativeBridge.getInt("color-format", 0));
		assertEquals(640, GalveraNativeBridge.getInt("width", 0));

		// Without a video encoder nothing can be recorded.
		ShadowMediaCodecList.reset();
		GalveraCodecInfo.chooseCodecs();
		assertNull(GalveraCodecInfo.videoCodec);
		// createInstance refuses when no video codec was chosen.
		assertFalse(GalveraEncoder.createInstance(0));
	}
}
