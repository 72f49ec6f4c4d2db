/*
 * Runs one camera session. start opens and configures the camera, then begins FaceLiveDetector
 * detection and, when config.videoPath is set, a VideoRecorder; each preview frame then goes to
 * both. The preview surface is attached in start or later through showPreviewOn. stop ends
 * detection and recording but keeps the camera open, and release also frees the camera and the
 * detector.
 */
package detect;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;

import encoder.EncoderControl;
import face.liveness.ActionConfig;
import face.liveness.FaceLiveDetector;
import face.liveness.LiveConfig;
import face.liveness.LiveException;
import snake.PreviewView;

/**
 * The session's detector: opens the camera, hands its frames to FaceLiveDetector and, when the
 * config names a video file, to the recorder. The EncoderControl hears resume() once recording has
 * started and pause() once the recorded file is complete.
 */
public class LiveDetector implements Camera.PreviewCallback {
    public final DetectorConfig config;
    public final FaceLiveDetector faceDetector;
    public DetectorListener listener;
    public PreviewView preview;
    public Camera camera;
    public int frameWidth;
    public int frameHeight;
    public int frameAngle;
    public boolean frameMirror;
    public VideoRecorder recorder;
    public EncoderControl encoderControl;

    public LiveDetector(Context context, String primeKey, String licKey, DetectorConfig config) throws LiveException {
        this.config = config;
        this.faceDetector = new FaceLiveDetector(context, primeKey, licKey);
    }

    public static String getVersion() {
        return FaceLiveDetector.getSdkVersion();
    }

    public void setListener(DetectorListener listener) {
        this.listener = listener;
    }

    public void setConfig(LiveConfig config) {
        faceDetector.applyConfig(config);
    }

    public PreviewView createPreview(Activity activity) {
        preview = new PreviewView(activity, this);
        return preview;
    }

    /**
     * Opens the camera and starts detecting (and recording). A camera that can't be opened throws
     * a LiveException whose message names the camera.
     */
    public void start(ArrayList<ActionConfig> actions, EncoderControl encoderControl) throws LiveException {
        // A non-numeric cameraId throws NumberFormatException here, outside the try below.
        int cameraId = Integer.parseInt(config.cameraId);
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            camera = Camera.open(cameraId);
            frameMirror = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            frameAngle = info.orientation;
            // the sensor gives landscape frames, the preview shows them upright
            frameWidth = Math.max(config.previewWidth, config.previewHeight);
            // e.g. the default 480×640 config asks for 640×480 frames; a size the camera lacks
            // makes setParameters throw into the catch.
            frameHeight = Math.min(config.previewWidth, config.previewHeight);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(frameWidth, frameHeight);
            // NV21 is 12 bits per pixel, so a 640×480 frame is 460800 bytes, matching the
            // recorder's buffer size.
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            // Front cameras mirror the display, so the angle is reversed: orientation 270 gives
            // 90, while a back camera at 90 stays 90.
            camera.setDisplayOrientation(frameMirror ? (360 - frameAngle) % 360 : frameAngle);
            // Without a ready surface the preview runs with no display until showPreviewOn
            // supplies one.
            if (preview != null && preview.surfaceReady) {
                camera.setPreviewDisplay(preview.getHolder());
            }
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (RuntimeException | IOException e) {
            // A half-opened camera is freed before rethrowing, so a later start can open it again;
            // detection and recording don't begin.
            releaseCamera();
            throw new LiveException("open camera failed: " + e.getMessage());
        }
        // The detector gets the listener set at this moment; a later setListener doesn't reach it.
        faceDetector.startDetection(actions, listener);
        this.encoderControl = encoderControl;
        if (config.videoPath != null) {
            recorder = VideoRecorder.start(config.videoPath, frameWidth, frameHeight, config.videoBitrate, frameAngle);
            // A null recorder, from a missing suitable encoder or an unwritable file, leaves the
            // session unrecorded and resume unsent.
            if (recorder != null) {
                encoderControl.resume();
            }
        }
    }

    public void showPreviewOn(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Size, angle and mirror are the values fixed in start; 12 bits per pixel matches NV21.
        faceDetector.feedFrame(data, frameWidth, frameHeight, ImageFormat.getBitsPerPixel(ImageFormat.NV21), frameAngle, frameMirror);
        if (recorder != null) {
            recorder.addFrame(data);
        }
    }

    /** Stops detecting and recording; the recorder's end reaches the EncoderControl as pause(). */
    public void stop() {
        faceDetector.stopDetection();
        if (camera != null) {
            camera.setPreviewCallback(null);
            // While preview.showPreview is set the camera keeps previewing, just without the frame
            // callback.
            if (preview == null || !preview.showPreview) {
                camera.stopPreview();
            }
        }
        if (recorder != null) {
            // pause reaches encoderControl later on the main thread, once the file is complete;
            // nulling recorder stops frames going to it.
            recorder.stop(encoderControl::pause);
            recorder = null;
        }
    }

    public void release() {
        stop();
        releaseCamera();
        faceDetector.release();
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public void setZoom(float zoom) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                // zoom is truncated and capped at the maximum, e.g. 12.7 with a maximum of 10
                // gives 10.
                parameters.setZoom(Math.min((int) zoom, parameters.getMaxZoom()));
                camera.setParameters(parameters);
            }
        }
    }
}
