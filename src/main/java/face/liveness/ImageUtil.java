package face.liveness;

public final class ImageUtil {

    /**
     * Camera NV21 (a Y plane, then interleaved V and U at half resolution) to packed RGB, rotated
     * clockwise by angle (0, 90, 180 or 270) and then mirrored left to right when mirror is set.
     * At 90 and 270 the output is height pixels wide and width pixels high.
     */
    public static void toRgb(byte[] src, byte[] dst, int width, int height, int angle, boolean mirror) {
        boolean swap = angle == 90 || angle == 270;
        int outWidth = swap ? height : width;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = src[y * width + x] & 0xFF;
                int uv = width * height + (y >> 1) * width + (x & ~1);
                int v = (src[uv] & 0xFF) - 128;
                int u = (src[uv + 1] & 0xFF) - 128;
                int ox;
                int oy;
                if (angle == 90) {
                    ox = height - 1 - y;
                    oy = x;
                } else if (angle == 180) {
                    ox = width - 1 - x;
                    oy = height - 1 - y;
                } else if (angle == 270) {
                    ox = y;
                    oy = width - 1 - x;
                } else {
                    ox = x;
                    oy = y;
                }
                if (mirror) {
                    ox = outWidth - 1 - ox;
                }
                int o = (oy * outWidth + ox) * 3;
                dst[o] = clamp(luma + 1.402f * v);
                dst[o + 1] = clamp(luma - 0.344f * u - 0.714f * v);
                dst[o + 2] = clamp(luma + 1.772f * u);
            }
        }
    }

    private static byte clamp(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
