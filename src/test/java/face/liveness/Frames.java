/*
 * Builds repeatable synthetic frames for the detector tests. A fluent builder sets the face
 * position, texture, eyes, mouth and tint, and rgb() paints them into a packed RGB buffer.
 * frontCamera and toNv21 turn such a buffer into the NV21 layout a camera delivers.
 */
package face.liveness;

import java.util.Random;

/**
 * Test frames: a black 480×640 picture with one bright square face (textured like skin, or flat
 * like a photo), two dark eyes in its upper half and a dark mouth in its lower half.
 */
public final class Frames {
    public static final int WIDTH = 480;
    public static final int HEIGHT = 640;

    public int x = 140;
    public int y = 220;
    public int size = 200;
    public boolean textured = true;
    public boolean eyesOpen = true;
    public boolean mouthOpen;
    public int[] tint = {200, 200, 200};

    public static Frames face() {
        return new Frames();
    }

    public Frames at(int x, int y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Frames flat() {
        textured = false;
        return this;
    }

    public Frames eyesClosed() {
        eyesOpen = false;
        return this;
    }

    public Frames mouthOpen() {
        mouthOpen = true;
        return this;
    }

    public Frames tint(int red, int green, int blue) {
        tint = new int[] {red, green, blue};
        return this;
    }

    public static byte[] empty() {
        return new byte[WIDTH * HEIGHT * 3];
    }

    /** Packed RGB, WIDTH × HEIGHT. */
    public byte[] rgb() {
        byte[] rgb = empty();
        // Seeded from size and x only, so the same geometry gives the same noise on every call and
        // repeated frames are identical.
        Random noise = new Random(size * 31 + x);
        for (int row = y; row < y + size; row++) {
            for (int col = x; col < x + size; col++) {
                // Noise from −16 to 16 per pixel, added to all three channels alike. Flat frames
                // add none.
                int shade = textured ? noise.nextInt(33) - 16 : 0;
                // fx and fy give the pixel's position in percent of the face. With size 200,
                // column x+50 gives fx 25, inside the left eye band 20–39.
                int fx = (col - x) * 100 / size;
                int fy = (row - y) * 100 / size;
                boolean eye = eyesOpen && fy >= 30 && fy < 40 && ((fx >= 20 && fx < 40) || (fx >= 60 && fx < 80));
                boolean mouth = fx >= 35 && fx < 65 && fy >= 72 && fy < (mouthOpen ? 90 : 76);
                int i = (row * WIDTH + col) * 3;
                for (int c = 0; c < 3; c++) {
                    // Eyes and mouth are painted 20 whatever the tint. Other pixels get tint plus
                    // noise, clamped to 0–255.
                    rgb[i + c] = (byte) (eye || mouth ? 20 : Math.max(0, Math.min(255, tint[c] + shade)));
                }
            }
        }
        return rgb;
    }

    /**
     * The picture as the front camera gives it: a 640×480 NV21 frame that becomes this picture
     * once turned by the sensor's 270 degrees and mirrored.
     */
    public byte[] frontCamera() {
        return frontCamera(rgb());
    }

    public static byte[] frontCamera(byte[] portrait) {
        byte[] landscape = new byte[portrait.length];
        for (int y = 0; y < WIDTH; y++) {
            for (int x = 0; x < HEIGHT; x++) {
                // The landscape is HEIGHT wide and WIDTH tall. Its pixel (x, y) comes from
                // portrait column WIDTH−1−y and row HEIGHT−1−x.
                System.arraycopy(portrait, ((HEIGHT - 1 - x) * WIDTH + (WIDTH - 1 - y)) * 3, landscape, (y * HEIGHT + x) * 3, 3);
            }
        }
        return toNv21(landscape, HEIGHT, WIDTH);
    }

    public static byte[] toNv21(byte[] rgb, int width, int height) {
        // A luma plane of width×height bytes, followed by interleaved chroma at half resolution in
        // both directions.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int i = (row * width + col) * 3;
                int r = rgb[i] & 0xFF;
                int g = rgb[i + 1] & 0xFF;
                int b = rgb[i + 2] & 0xFF;
                // For grey input (r = g = b), luma equals that value and both chroma bytes come
                // out 128.
                nv21[row * width + col] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                if (row % 2 == 0 && col % 2 == 0) {
                    // Chroma rows are width bytes long and hold V,U pairs, so the pair for a 2×2
                    // block starts at its even column. Each pair is taken from the block's
                    // top-left pixel, not averaged.
                    int uv = width * height + (row / 2) * width + col;
                    nv21[uv] = (byte) Math.max(0, Math.min(255, Math.round(0.5 * r - 0.419 * g - 0.081 * b + 128)));
                    nv21[uv + 1] = (byte) Math.max(0, Math.min(255, Math.round(-0.169 * r - 0.331 * g + 0.5 * b + 128)));
                }
            }
        }
        return nv21;
    }
}
