package snake;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import detect.LiveDetector;

/**
 * The camera preview. showPreview keeps the preview running after detection stops; when false the
 * picture stops with the detection.
 */
public class PreviewView extends SurfaceView implements SurfaceHolder.Callback {
    public final LiveDetector detector;
    public boolean showPreview = true;
    public boolean surfaceReady;

    public PreviewView(Context context, LiveDetector detector) {
        super(context);
        this.detector = detector;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        detector.showPreviewOn(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }
}
