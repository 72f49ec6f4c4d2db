package detect;

/**
 * Camera and recording settings of a session.
 */
public class DetectorConfig {
    // camera id as a number, "0" the first (back) camera and "1" the front one
    public String cameraId = "1";
    // the preview as the user holds the phone, e.g. 480×640 in portrait
    public int previewWidth = 480;
    public int previewHeight = 640;
    // mp4 file to record the session to; null records nothing
    public String videoPath;
    public int videoBitrate = 300000;
}
