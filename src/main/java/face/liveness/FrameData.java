package face.liveness;

/**
 * One video frame waiting for the detection thread. pixelFormat 0 is a camera NV21 frame that
 * still needs converting to RGB; 24 bits per pixel means packed RGB already.
 */
public class FrameData {
    public byte[] data;
    public int width;
    public int height;
    public int pixelFormat;
    public int angle;
    public boolean mirror;

    public void set(byte[] data, int width, int height, int bpp, int angle, boolean mirror) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.pixelFormat = bpp == 24 ? 1 : 0;
        this.angle = angle;
        this.mirror = mirror;
    }
}
