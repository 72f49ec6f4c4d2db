/*
 * Mutable holder of encoder settings: every field is public and also has a getter and setter, and
 * no value is checked, so zero or negative values are stored as given.
 */
package encoder;

public class EncoderConfig {

    public int width;

    public int height;

    public int bitRate;

    public int frameRate;

    /**
     * createVideoEncoder takes no interval argument and fixes the key-frame interval at 10, so
     * this field is not applied there.
     */
    public int iFrameInterval;

    public int bufferSize;

    public int channelCount;

    /**
     * EncoderRunner takes its own timeout through its constructor, defaulting to 10_000; this
     * field only holds a value.
     */
    public int timeoutUs;

    /**
     * Only setStarted changes this flag; nothing in this class starts or stops anything.
     */
    public boolean started;

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean isStarted() {
        return started;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public int getIFrameInterval() {
        return iFrameInterval;
    }

    public void setIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public int getTimeoutUs() {
        return timeoutUs;
    }

    public void setTimeoutUs(int timeoutUs) {
        this.timeoutUs = timeoutUs;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }
}
