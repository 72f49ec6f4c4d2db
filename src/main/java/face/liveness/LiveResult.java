package face.liveness;

import android.graphics.Bitmap;

/**
 * One detection result: face quality, face box, the frame, and for Live and NotLive the score and
 * the encoded result image.
 */
public class LiveResult {
    public FaceType faceType;
    public float faceX;
    public float faceY;
    public float faceWidth;
    public float faceHeight;
    public float liveScore;
    public Bitmap frameBitmap;
    public byte[] imageData;
}
