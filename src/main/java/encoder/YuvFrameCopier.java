package encoder;

import android.media.MediaCodecInfo;

/**
 * Copies a camera NV21 frame (a Y plane, then V and U interleaved) into the encoder's colour
 * format: semi-planar (U and V interleaved) or planar (a U plane, then a V plane).
 */
public final class YuvFrameCopier implements FrameCopier {

    public final int colorFormat;

    public YuvFrameCopier(int colorFormat) {
        this.colorFormat = colorFormat;
    }

    @Override
    public void copy(byte[] from, byte[] to, int length) {
        int lumaSize = length * 2 / 3;
        int quarter = lumaSize / 4;
        System.arraycopy(from, 0, to, 0, lumaSize);
        boolean planar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
        for (int i = 0; i < quarter; i++) {
            byte v = from[lumaSize + 2 * i];
            byte u = from[lumaSize + 2 * i + 1];
            if (planar) {
                to[lumaSize + i] = u;
                to[lumaSize + quarter + i] = v;
            } else {
                to[lumaSize + 2 * i] = u;
                to[lumaSize + 2 * i + 1] = v;
            }
        }
    }
}
