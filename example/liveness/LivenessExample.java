package liveness;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravelin.ivs.easy.api.OfflineLiveConfig;
import com.dravelin.ivs.easy.api.hispLiveManager;
import com.dravelin.ivs.easy.app.SessionTestBase;

import encoder.DeviceCodecs;
import face.liveness.Frames;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import liveservice.LivenessService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's part of a liveness session. Robolectric plays the device: SessionTestBase grants
 * the camera and shows it a face made by Frames. The online session runs against the liveness
 * service stand-in on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class LivenessExample extends SessionTestBase {

    @Test
    public void offlineSession() throws Exception {
        hispLiveManager manager = hispLiveManager.getInstance();
        System.out.println("liveness: version " + manager.getVersion() + ", three random actions " + manager.getRandomActions(3));

        OfflineLiveConfig config = new OfflineLiveConfig();
        config.actionList = "[\"BlinkEye\"]";
        config.actionTimeout = 10;
        config.waitTimeout = 10;
        manager.startLiveOffline(host, config, result -> System.out.println("liveness offline: success=" + result.success
                + " message=" + result.message + " signImage=" + result.signImage.length + " bytes"));
        openScreen();

        // the user looks at the camera, blinks when asked, then holds still
        frames(Frames.face(), 2);
        frame(Frames.face().eyesClosed());
        Thread.sleep(2100);
        frames(Frames.face(), 5);
    }

    @Test
    public void onlineSession() throws Exception {
        // the device records with its AVC encoder
        DeviceCodecs.addAvcEncoder();
        LivenessService service = new LivenessService(0);
        service.session(sessionSettings("OpenMouth"), true);

        List<String> answers = new CopyOnWriteArrayList<>();
        hispLiveManager.getInstance().startLive(host, service.configUrl(), (success, message) -> answers.add(success + " " + message));
        while (shadowOf(host).peekNextStartedActivity() == null) {
            Thread.sleep(10);
        }
        openScreen();

        // the user opens the mouth when asked, then holds still
        frames(Frames.face(), 2);
        frame(Frames.face().mouthOpen());
        Thread.sleep(2100);
        frames(Frames.face(), 5);
        while (answers.isEmpty() || service.logs.isEmpty()) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("liveness online: answer " + answers.get(0));
        System.out.println("liveness online: service received " + service.uploads.keySet() + ", pushed result "
                + service.pushes.get(0).getString("result") + ", log status " + service.logs.get(0).getString("status"));
        service.stop();
    }
}
