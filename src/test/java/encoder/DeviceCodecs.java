/*
 * Registers an AVC encoder in Robolectric's codec list, which CodecFactory's lookups read, and in
 * the MediaCodec shadow, which creates it, so tests run as on a device that has one.
 */
package encoder;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The device's codecs under Robolectric: an AVC encoder with the given colour formats that passes
 * frames of up to bufferSize bytes through.
 */
public final class DeviceCodecs {

    public static void addAvcEncoder(int bufferSize, int... colorFormats) {
        // The capabilities registered here are what lookups by name and colour format see, with
        // the colour formats in the order given.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("device.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 640, 480))
                        .setIsEncoder(true)
                        .setColorFormats(colorFormats)
                        .build())
                .build());
        // Both input and output buffers are bufferSize bytes, and each input is copied to output
        // unchanged, so tests read back exactly what was queued.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, (in, out) -> out.put(in)));
    }

    public static void addAvcEncoder() {
        // One 640x480 YUV 4:2:0 frame: 640 * 480 * 3 / 2 = 460800 bytes, in the semi-planar
        // format.
        addAvcEncoder(640 * 480 * 3 / 2, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
    }
}
