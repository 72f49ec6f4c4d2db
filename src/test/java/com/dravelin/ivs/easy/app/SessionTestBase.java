package com.dravelin.ivs.easy.app;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import face.liveness.Frames;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/**
 * The Android device and host app for session tests: a front camera at 270 degrees, the camera
 * permission granted, and a host Activity that starts the session screen.
 */
public abstract class SessionTestBase {
    protected Activity host;
    protected ActivityController<LiveDetectActivity> controller;
    protected LiveDetectActivity screen;

    @Before
    public void device() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        LiveDetectActivity.resultCallback = null;
        LiveDetectActivity.offlineCallback = null;
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void leave() {
        if (screen != null) {
            screen.releaseDetector();
        }
    }

    /** Opens the screen the host started, through create, start and resume. */
    protected LiveDetectActivity openScreen() {
        Intent intent = shadowOf(host).getNextStartedActivity();
        controller = Robolectric.buildActivity(LiveDetectActivity.class, intent).setup();
        return screen = controller.get();
    }

    /** The camera delivers the picture; returns once the engine has judged it and the screen heard. */
    protected void frame(Frames picture) throws InterruptedException {
        byte[] nv21 = picture == null ? Frames.frontCamera(Frames.empty()) : picture.frontCamera();
        if (screen.detector != null && screen.detector.camera != null) {
            shadowOf(screen.detector.camera).invokePreviewCallback(nv21);
            for (int i = 0; i < 10000 && screen.detector.faceDetector.detectThread.frameReady; i++) {
                Thread.sleep(1);
            }
            assertFalse(screen.detector.faceDetector.detectThread.frameReady);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void frames(Frames picture, int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            frame(picture);
        }
    }

    /** An online session's settings: every key of h5Capture but the URLs, which the service adds. */
    public static JSONObject sessionSettings(String... actions) throws Exception {
        return new JSONObject()
                .put("token", "session-7")
                .put("antiCameraHack", false)
                .put("actionMutex", true)
                .put("ui", new JSONObject().put("showSuccess", false).put("showFail", false))
                .put("liveScoreThresh", 0.65)
                .put("backLiveThresh", 0.5)
                .put("flashThresh", 0)
                .put("mouthThresh", 0.3)
                .put("timeout", 10000)
                .put("videoBps", 300000)
                .put("enableMultiFaceDetectedQuit", true)
                .put("enableNoneFaceDetectedQuit", true)
                .put("checkBlock", false)
                .put("actions", new JSONArray(actions));
    }
}
