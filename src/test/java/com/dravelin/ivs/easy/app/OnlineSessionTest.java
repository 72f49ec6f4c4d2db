/*
 * Robolectric tests for the online liveness flow, run against a LivenessService created before
 * each test and stopped after it. A test loads session settings into the service and calls
 * startLive with the service's config URL. It then feeds frames to the screen that opens and
 * checks what the service received: uploaded media keyed by type, pushed results and session logs.
 * Host answers are recorded as "ok message" strings, for example "true …" or "false …". await
 * idles the main looper while polling, so answers posted there arrive. The tests cover a passing
 * session, the success and failure pages, each failing outcome, unusable services, push faults
 * with retry, and log upload.
 */
package com.dravelin.ivs.easy.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravelin.ivs.easy.api.hispLiveManager;

import encoder.DeviceCodecs;
import face.liveness.Frames;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import liveservice.LivenessService;
import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OnlineSessionTest extends SessionTestBase {

    /**
     * A copy-on-write list lets callbacks add answers from any thread while await reads the list
     * on the test thread.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private LivenessService service;

    @Before
    public void serve() throws Exception {
        service = new LivenessService(0);
    }

    @After
    public void stopServing() {
        service.stop();
    }

    /** Waits, running the main thread, until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 s in all, idling the main looper each round so
        // that posted work runs. The final assert fails with "timed out" if the condition never
        // held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Loads the settings into the service and starts the session against its config URL. It then
     * waits until the screen's activity has been launched before opening it. withLog decides
     * whether the session log reaches service.logs, as the first and last tests show.
     */
    private LiveDetectActivity startLive(JSONObject settings, boolean withLog) throws Exception {
        service.session(settings, withLog);
        hispLiveManager.getInstance().startLive(host, service.configUrl(), (ok, message) -> answers.add(ok + " " + message));
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        return openScreen();
    }

    /** Guidance, then LookFront held still, then the verdict on the given face. */
    private void passStill(Frames verdictFace) throws InterruptedException {
        // The fifth frame decides the verdict. The failure tests pass Frames.face().flat() here to
        // make the silent liveness check fail.
        frames(Frames.face(), 4);
        frame(verdictFace);
    }

    private String dialogText(AlertDialog dialog) {
        // Reads the message from the first child of the dialog's view, which is expected to be a
        // TextView.
        return ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void aPassingSessionUploadsItsMediaPushesTheResultAndAnswersTheHost() throws Exception {
        // The encoder lets the session record, so there is a liveVideo upload to check.
        DeviceCodecs.addAvcEncoder();
        startLive(sessionSettings("NodHead"), false);
        // The screen holds the action timeout in milliseconds: 10000 here.
        assertEquals(10000, screen.actionTimeout);
        // Two face frames and the shifted face complete NodHead. After the 2000 ms pause, a face
        // frame moves the session on to the stage that passStill holds.
        frames(Frames.face(), 2);
        frame(Frames.face().at(140, 270));
        Thread.sleep(2100);
        frame(Frames.face());
        passStill(Frames.face());
        await(() -> !answers.isEmpty());

        // Uploads are keyed by item type: the JPEG livePhoto, the action image under its action
        // name, and a non-empty video.
        assertTrue(answers.get(0), answers.get(0).startsWith("true 活体检测通过"));
        assertEquals((byte) 0xFF, service.uploads.get("livePhoto")[0]);
        assertEquals((byte) 0xD8, service.uploads.get("NodHead")[1]);
        assertTrue(service.uploads.get("liveVideo").length > 0);
        // The push carries the session token, the result Ok, and the actions in order: NodHead,
        // then LookFront.
        JSONObject push = service.pushes.get(0);
        assertEquals("session-7", push.getString("token"));
        assertEquals("Ok", push.getString("result"));
        assertEquals("[\"NodHead\",\"LookFront\"]", push.getJSONArray("actions").toString());
        // a positive backLiveThresh sends the photo and face box too
        assertEquals(200, push.getJSONObject("face").getInt("width"));
        // withLog was false, so no session log was sent.
        assertTrue(service.logs.isEmpty());

        // settings that lack a key read before the upload URLs leave the rest at their defaults
        answers.clear();
        service.uploads.clear();
        JSONObject partial = sessionSettings();
        partial.remove("mouthThresh");
        startLive(partial, false);
        passStill(Frames.face());
        await(() -> !answers.isEmpty());
        assertTrue(answers.get(0), answers.get(0).startsWith("true "));
        // No media reached the service, because the upload URLs are among the settings left
        // unread.
        assertTrue(service.uploads.isEmpty());
    }

    @Test
    public void theSuccessPageCountsDownOrAnswersOnItsExitButton() throws Exception {
        JSONObject settings = sessionSettings();
        // showSuccess shows a result page instead of answering the host straight away.
        settings.getJSONObject("ui").put("showSuccess", true);
        startLive(settings, false);
        passStill(Frames.face());
        // The page counts down. At "2" there is still no answer, and the host is answered and the
        // activity finished only when the count runs out.
        await(() -> screen.resultLayout.getVisibility() == 0);
        assertEquals("采集成功", screen.resultTitleTv.getText().toString());
        assertTrue(answers.isEmpty());
        await(() -> "2".equals(screen.resultTime.getText().toString()));
        assertTrue(answers.isEmpty());
        await(() -> !answers.isEmpty());
        assertTrue(answers.get(0).startsWith("true "));
        assertTrue(screen.isFinishing());

        answers.clear();
        // In the second run the exit button answers at once, without waiting for the countdown.
        startLive(settings, false);
        passStill(Frames.face());
        await(() -> screen.resultLayout.getVisibility() == 0);
        screen.resultExitBt.performClick();
        assertTrue(answers.get(0).startsWith("true "));
    }

    @Test
    public void failingOutcomesPushTheirResultAndMessage() throws Exception {
        startLive(sessionSettings(), false);
        // A flat verdict face fails the front-end silent check, and the push reports ForeLiveFail.
        passStill(Frames.face().flat());
        await(() -> !answers.isEmpty());
        assertEquals("false 前端静默活体算法未通过", answers.get(0));
        assertEquals("ForeLiveFail", service.pushes.get(0).getString("result"));

        answers.clear();
        // Losing the face for three frames during BlinkEye fails the session with the
        // no-face-during-action message.
        startLive(sessionSettings("BlinkEye"), false);
        frames(Frames.face(), 2);
        frames(null, 3);
        await(() -> !answers.isEmpty());
        assertEquals("false 动作中检测不到人脸", answers.get(0));

        answers.clear();
        JSONObject quick = sessionSettings("ShakeHead");
        // timeout is 1000, so a frame 1100 ms into ShakeHead gives the action-timeout outcome. Its
        // push is at index 2, which shows the two earlier failing sessions pushed once each.
        quick.put("timeout", 1000);
        startLive(quick, false);
        frames(Frames.face(), 2);
        Thread.sleep(1100);
        frame(Frames.face());
        await(() -> !answers.isEmpty());
        assertEquals("false 未在等待时间内采集到正确动作", answers.get(0));
        assertEquals("ActionTimeout", service.pushes.get(2).getString("result"));

        answers.clear();
        // A refused camera is answered before any frame is fed, with the camera-permission
        // message.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        startLive(sessionSettings(), false);
        await(() -> !answers.isEmpty());
        assertEquals("false 您未授权摄像头使用权限", answers.get(0));
    }

    @Test
    public void theFailurePageCountsDownFiveSeconds() throws Exception {
        // showFail holds the answer behind a countdown starting at 5. After 3000 ms there is still
        // no answer.
        JSONObject settings = sessionSettings();
        settings.getJSONObject("ui").put("showFail", true);
        startLive(settings, false);
        passStill(Frames.face().flat());
        await(() -> screen.resultLayout.getVisibility() == 0);
        assertEquals("采集失败", screen.resultTitleTv.getText().toString());
        assertEquals("前端静默活体算法未通过", screen.resultMessageTv.getText().toString());
        assertEquals("5", screen.resultTime.getText().toString());
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty());
        await(() -> !answers.isEmpty());
        assertEquals("false 前端静默活体算法未通过", answers.get(0));
    }

    @Test
    public void startLiveAnswersFailureWhenTheServiceCannotBeUsed() throws Exception {
        // Every unusable service gives this same answer. The ftp URL is answered during the call
        // itself, since no await comes before the assert. The other cases are a stopped service,
        // settings with broken JSON, a page without the settings, and a page cut off part-way.
        String failure = "false 服务连接失败，请稍后再试";
        hispLiveManager manager = hispLiveManager.getInstance();
        manager.startLive(host, "ftp://127.0.0.1/live/config", (ok, message) -> answers.add(ok + " " + message));
        assertEquals(failure, answers.get(0));

        LivenessService closed = new LivenessService(0);
        closed.stop();
        manager.startLive(host, closed.configUrl(), (ok, message) -> answers.add(ok + " " + message));
        await(() -> answers.size() == 2);
        assertEquals(failure, answers.get(1));

        service.page = "<html>var h5Capture={\"token\":};</html>";
        manager.startLive(host, service.configUrl(), (ok, message) -> answers.add(ok + " " + message));
        await(() -> answers.size() == 3);
        assertEquals(failure, answers.get(2));
        // a page without the settings, or one that breaks off, answers the failure and frees the start
        service.page = "<html>closed for maintenance</html>";
        manager.startLive(host, service.configUrl(), (ok, message) -> answers.add(ok + " " + message));
        await(() -> answers.size() == 4);
        assertEquals(failure, answers.get(3));
        service.session(sessionSettings(), false);
        service.cutPage = true;
        manager.startLive(host, service.configUrl(), (ok, message) -> answers.add(ok + " " + message));
        await(() -> answers.size() == 5);
        assertEquals(failure, answers.get(4));
        service.cutPage = false;
        assertNull(shadowOf(host).peekNextStartedActivity());

        // a second start while the first is pending is ignored
        service.session(sessionSettings(), false);
        // pageDelayMs keeps the first start pending long enough for the second call to land.
        // Exactly one activity is launched.
        service.pageDelayMs = 300;
        manager.startLive(host, service.configUrl(), (ok, message) -> answers.add("first"));
        manager.startLive(host, service.configUrl(), (ok, message) -> answers.add("second"));
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertNotNull(shadowOf(host).getNextStartedActivity());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void pushFailuresOfferARetryThatResendsTheSameBody() throws Exception {
        // a timeout: retried, the service then answers
        service.pushFault = "timeout";
        startLive(sessionSettings(), false);
        // A 500 ms read timeout on the screen's client lets the timeout fault fail the push
        // quickly.
        screen.httpClient = new OkHttpClient.Builder().readTimeout(500, TimeUnit.MILLISECONDS).build();
        passStill(Frames.face());
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络环境较差，请尝试重新提交", dialogText(dialog));
        // Retry resends the push. The service records two pushes with identical bodies, and the
        // host is answered with success.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !answers.isEmpty());
        assertTrue(answers.get(0).startsWith("true "));
        assertEquals(service.pushes.get(0).toString(), service.pushes.get(1).toString());

        // Each fault is declined with the negative button and answers the host with its own
        // message. The timeout fault gives the poor-network text; drop, reject and garbage give
        // the service-error text.
        String[][] faults = {
            {"timeout", "网络环境较差，采集结果提交失败"},
            {"drop", "网络服务异常，采集结果提交失败"},
            {"reject", "网络服务异常，采集结果提交失败"},
            {"garbage", "网络服务异常，采集结果提交失败"},
        };
        for (String[] fault : faults) {
            answers.clear();
            ShadowAlertDialog.reset();
            service.pushFault = fault[0];
            startLive(sessionSettings(), false);
            screen.httpClient = new OkHttpClient.Builder().readTimeout(500, TimeUnit.MILLISECONDS).build();
            passStill(Frames.face());
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(fault[0], "false " + fault[1], answers.get(0));
        }

        answers.clear();
        // When the service rejects uploads, the host is answered with the upload failure message.
        service.rejectUploads = true;
        startLive(sessionSettings(), false);
        passStill(Frames.face());
        await(() -> !answers.isEmpty());
        assertEquals("false 上传失败，请稍后重试", answers.get(0));
    }

    @Test
    public void withUploadLogTheSessionLogReachesTheService() throws Exception {
        // With withLog set, the service receives a log whose requestId is the session token, whose
        // status is Ok, and whose deviceId is not empty.
        startLive(sessionSettings(), true);
        passStill(Frames.face());
        await(() -> !service.logs.isEmpty());
        JSONObject log = service.logs.get(0);
        assertEquals("session-7", log.getString("requestId"));
        assertEquals("Ok", log.getString("status"));
        assertFalse(log.getJSONObject("responseInfo").getString("deviceId").isEmpty());
    }
}
