/*
 * Robolectric tests that drive the offline liveness screen frame by frame and check the result
 * each session hands to its callback. Each test builds a config with config(), starts a session
 * through startLiveOffline, opens the screen and feeds frames. The results list collects every
 * callback, so a test can count the answers and read success, message and signImage. The sessions
 * cover a passing nod-then-still run, each failure message, a bad action code, recording with and
 * without an AVC encoder, quitting, pausing, a refused camera, and the random action picker.
 */
package com.dravelin.ivs.easy.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.dravelin.ivs.easy.api.OfflineLiveConfig;
import com.dravelin.ivs.easy.api.OfflineLiveResult;
import com.dravelin.ivs.easy.api.hispLiveManager;

import face.liveness.Frames;
import face.liveness.LiveAction;

import encoder.DeviceCodecs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.ResourceUtil;

/**
 * host, screen, controller, openScreen, frame and frames are not declared here, so they come from
 * SessionTestBase.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSessionTest extends SessionTestBase {

    /**
     * Keeps every result in the order it arrived. A test that starts several sessions reads them
     * by index, and failure() clears the list before each run.
     */
    private final List<OfflineLiveResult> results = new ArrayList<>();

    /**
     * actions is a JSON array of action names such as ["NodHead"]. Both timeouts start at 10, and
     * single tests lower one of them to force a timeout.
     */
    private OfflineLiveConfig config(String actions) {
        OfflineLiveConfig config = new OfflineLiveConfig();
        config.actionList = actions;
        config.actionTimeout = 10;
        config.waitTimeout = 10;
        return config;
    }

    /**
     * results::add is registered before the screen opens, so an answer given while the activity is
     * still starting, such as a refused camera, is still caught.
     */
    private LiveDetectActivity start(OfflineLiveConfig config) {
        hispLiveManager.getInstance().startLiveOffline(host, config, results::add);
        return openScreen();
    }

    private int string(String name) {
        return ResourceUtil.getResId(screen, "string", name);
    }

    @Test
    public void offlineSessionRunsTheListedActionsAndPasses() throws Exception {
        start(config("[\"NodHead\"]"));
        assertEquals(screen.getString(string("facePrepareText")), screen.remindText.getText().toString());

        // One face frame moves the session from waiting to the first listed action, Nod, with its
        // prompt and voice hint 2.
        frame(Frames.face());
        assertEquals(LiveAction.Nod, screen.currentAction);
        assertEquals(screen.getString(string("nodHeadText")), screen.remindText.getText().toString());
        // the ring runs for the action's timeout, given in seconds
        assertEquals(10000, screen.progressAnimator.getDuration());
        assertTrue(shadowOf(screen.voicePlayer.soundPool)
                .wasResourcePlayed(ResourceUtil.getResId(screen, "raw", "voice_hint_2")));

        // A face frame and then the same face moved to (140, 270) complete the nod. Visibility 0
        // is View.VISIBLE, so the success view is showing.
        frame(Frames.face());
        frame(Frames.face().at(140, 270));
        assertEquals(0, screen.actionSuccessView.getVisibility());
        // the next action follows the activity's 2000 ms pause
        Thread.sleep(2100);
        frame(Frames.face());
        assertEquals(LiveAction.Still, screen.currentAction);
        // After the pause the session is in Still, and four more face frames finish it.
        frames(Frames.face(), 4);

        // There is exactly one answer per session. signImage starts with 0xFF 0xD8, the JPEG
        // start-of-image marker.
        assertEquals(1, results.size());
        OfflineLiveResult result = results.get(0);
        assertTrue(result.success);
        assertEquals("采集成功", result.message);
        assertEquals((byte) 0xFF, result.signImage[0]);
        assertEquals((byte) 0xD8, result.signImage[1]);
        // Success also finishes the activity and clears its detector.
        assertTrue(screen.isFinishing());
        assertNull(screen.detector);
    }

    /**
     * Feeds each picture to frame, passing null entries on as they are. It then requires a single
     * failed result with no signImage and returns that result's message.
     */
    private String failure(OfflineLiveConfig config, Frames... pictures) throws Exception {
        results.clear();
        start(config);
        for (Frames picture : pictures) {
            frame(picture);
        }
        assertEquals(1, results.size());
        assertFalse(results.get(0).success);
        assertNull(results.get(0).signImage);
        return results.get(0).message;
    }

    @Test
    public void eachFailureEndsWithItsMessage() throws Exception {
        OfflineLiveConfig conflict = config("[\"LookUp\"]");
        // The LookUp session fails with the non-standard-action message once the face moves to
        // (140, 260).
        assertEquals("动作不规范失败", failure(conflict, Frames.face(), Frames.face(), Frames.face().at(140, 260)));

        OfflineLiveConfig lost = config("[\"NodHead\"]");
        // Three null frames after the first face, during the nod, end the session with the
        // face-detection failure message.
        assertEquals("人脸检测异常失败", failure(lost, Frames.face(), null, null, null));

        // the light guard of openLightLive fails a face with a colour cast
        OfflineLiveConfig light = config("[]");
        light.openLightLive = true;
        // The check applies only because openLightLive is set. The second frame, tinted to (60,
        // 60, 220), is the one that fails.
        assertEquals("闪光检测异常失败", failure(light, Frames.face(), Frames.face().tint(60, 60, 220)));

        OfflineLiveConfig badKey = config("[]");
        badKey.signKey = "密钥";
        // No frame is fed. The signKey alone makes the session fail at SDK initialisation.
        assertEquals("SDK初始化失败", failure(badKey));

        OfflineLiveConfig wait = config("[]");
        // With waitTimeout at 1 second and no face, a frame sent 1100 ms after the first one ends
        // the session. useEnglish makes the message English.
        wait.waitTimeout = 1;
        wait.useEnglish = true;
        results.clear();
        start(wait);
        frame(null);
        Thread.sleep(1100);
        frame(null);
        assertEquals("wait timeout fail", results.get(0).message);

        // BlinkEye gets 3 seconds. Two face frames start it, and a frame after 3100 ms ends it
        // with the detection timeout message.
        OfflineLiveConfig slow = config("[\"BlinkEye\"]");
        slow.actionTimeout = 3;
        results.clear();
        start(slow);
        frames(Frames.face(), 2);
        Thread.sleep(3100);
        frame(Frames.face());
        assertEquals("检测超时失败", results.get(0).message);
    }

    @Test
    public void anActionCodeOutsideTheEnumIsAConfigurationError() {
        // The activity is built by hand so that actionCodes can be replaced between create and
        // start. The codes 2 and 12 then make the session answer with the parameter-error message
        // as soon as it resumes.
        hispLiveManager.getInstance().startLiveOffline(host, config("[]"), results::add);
        controller = Robolectric.buildActivity(LiveDetectActivity.class, shadowOf(host).getNextStartedActivity()).create();
        screen = controller.get();
        screen.actionCodes = new ArrayList<>(Arrays.asList(2, 12));
        controller.start().resume();
        assertEquals("参数设置错误失败", results.get(0).message);
    }

    @Test
    public void aRecordedSessionReportsItsOutcomeOnceTheVideoIsComplete() throws Exception {
        // Registering an AVC encoder lets the screen record, and videoPath points the recording at
        // session.mp4.
        DeviceCodecs.addAvcEncoder();
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "session.mp4");
        OfflineLiveConfig config = config("[]");
        config.videoPath = video.getPath();
        start(config);
        assertTrue(screen.recording);
        frames(Frames.face(), 5);
        // Live was found while recording: it waits for the recorder's pause()
        assertEquals(0, results.size());
        assertEquals(0, screen.resultCode);
        // Polls up to 5000 times, 1 ms apart, idling the main looper each round until the deferred
        // result arrives. The video file then holds data.
        for (int i = 0; i < 5000 && results.isEmpty(); i++) {
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(results.get(0).success);
        assertTrue(video.length() > 0);
    }

    @Test
    public void withoutAnEncoderNothingIsRecordedOrDeferred() throws Exception {
        // No encoder is registered, so recording stays off. The result arrives straight after the
        // frames, and no video file is created.
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "none.mp4");
        OfflineLiveConfig config = config("[]");
        config.videoPath = video.getPath();
        start(config);
        assertFalse(screen.recording);
        frames(Frames.face(), 5);
        assertTrue(results.get(0).success);
        assertFalse(video.exists());
    }

    @Test
    public void quitBackLeavingAndARefusedCameraEndTheSession() throws Exception {
        // Each case starts a fresh session. The quit button and Back both answer Quit.
        start(config("[]"));
        screen.findViewById(ResourceUtil.getResId(screen, "id", "face_quit_button")).performClick();
        assertEquals("Quit", results.get(0).message);

        start(config("[]"));
        screen.onBackPressed();
        assertEquals("Quit", results.get(1).message);

        start(config("[]"));
        // Pausing the activity mid-session answers Break.
        controller.pause();
        assertEquals("Break", results.get(2).message);

        // With camera permission denied, the session fails as it starts. That makes four answers
        // in all, one per session.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        start(config("[]"));
        assertEquals("摄像头打开失败", results.get(3).message);
        assertEquals(4, results.size());
    }

    @Test
    public void randomActionsAreDistinctAndAtMostSix() {
        // Zero gives an empty list and three gives three distinct names. Asking for eight still
        // gives only the six action names. getVersion matches the 3.2.4 that VersionInfo.get
        // returns.
        hispLiveManager manager = hispLiveManager.getInstance();
        assertTrue(manager.getRandomActions(0).isEmpty());
        List<String> three = manager.getRandomActions(3);
        assertEquals(3, new HashSet<>(three).size());
        List<String> all = manager.getRandomActions(8);
        assertEquals(new HashSet<>(Arrays.asList("NodHead", "ShakeHead", "BlinkEye", "OpenMouth", "LookLeft", "LookRight")),
                new HashSet<>(all));
        assertEquals(6, all.size());
        assertEquals("3.2.4", manager.getVersion());
    }
}
