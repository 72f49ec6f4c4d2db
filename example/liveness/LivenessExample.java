package liveness;

import com.dravelin.ivs.easy.api.OfflineLiveConfig;
import com.dravelin.ivs.easy.api.hispLiveManager;
import com.dravelin.ivs.easy.app.SessionTestBase;

import face.liveness.Frames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's part of a liveness session. Robolectric plays the device: SessionTestBase grants
 * the camera and shows it a face made by Frames.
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
}
