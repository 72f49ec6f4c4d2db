/*
 * Drives FaceLiveDetector end to end under Robolectric, using synthetic frames from Frames and the
 * shared THIDLiveDetectLibrary.INSTANCE, whose config, model and flashColor fields the tests read
 * back. The listener records each callback as a string in events and each result in results, so a
 * test states what it expects as a list of event strings. start builds a fresh detector for each
 * case. feed pushes one frame, waits for the detection thread, then idles the main looper so the
 * callbacks arrive. release in @After frees whatever detector a test leaves behind.
 */
package face.liveness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dravelin.live.vl.sdk.THIDLiveDetectLibrary;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class FaceLiveDetectorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One shared instance, so settings written by one applyConfig stay in its config map until the
     * next applyConfig overwrites them.
     */
    private final THIDLiveDetectLibrary library = THIDLiveDetectLibrary.INSTANCE;
    /**
     * JUnit makes a new test instance for each method, so both lists start empty in every test. A
     * result adds its status name, a new action adds "next X", an action state adds "state action"
     * such as "ActionPass Nod", and a light adds "light colour".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Holds each LiveResult in delivery order, so results.get(i) is the i-th result. The index
     * does not match events, which also holds action and light entries.
     */
    private final List<LiveResult> results = new ArrayList<>();
    private FaceLiveDetector detector;

    private final FaceLiveListener listener = new FaceLiveListener() {
        @Override
        public void onLiveResult(LiveResult result, LiveStatus status) {
            results.add(result);
            events.add(status.name());
        }

        @Override
        public void onActionChanged(LiveAction nextAction) {
            events.add("next " + nextAction);
        }

        @Override
        public void onActionState(LiveAction action, ActionState state) {
            events.add(state + " " + action);
        }

        @Override
        public void onLightColor(LightColor lightColor) {
            events.add("light " + lightColor);
        }
    };

    @After
    public void release() {
        // Nulling the field makes a second call do nothing, which start relies on when it frees
        // the previous detector.
        if (detector != null) {
            detector.release();
            detector = null;
        }
    }

    /** Hands the frame to the detection thread, waits until it is processed and delivers the results. */
    private void feed(byte[] rgb) throws InterruptedException {
        detector.feedFrame(rgb, Frames.WIDTH, Frames.HEIGHT, 24, 0, false);
        // Polls the thread's frameReady flag every millisecond, up to 10000 times (about ten
        // seconds), until the detection thread has taken the frame.
        for (int i = 0; i < 10000 && detector.detectThread.frameReady; i++) {
            Thread.sleep(1);
        }
        // Makes a stuck detection thread fail the test instead of leaving later assertions to read
        // stale events.
        assertFalse("frame not processed", detector.detectThread.frameReady);
        // Runs what the detector posted to the main looper, where listener callbacks are
        // delivered. Robolectric does not run that queue by itself, so without this the frame's
        // events would not be recorded yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActionConfig action(LiveAction action, int delay, int timeout) {
        ActionConfig config = new ActionConfig();
        config.action = action;
        config.delay = delay;
        config.timeout = timeout;
        return config;
    }

    /** A fresh detector, configured and started on the given actions (none: single frame or flash). */
    private void start(LiveConfig config, ActionConfig... actions) throws LiveException {
        // Frees a detector from an earlier start in the same test and clears the recordings, so
        // one test can run several cases in a row and compare each from scratch.
        release();
        events.clear();
        results.clear();
        detector = new FaceLiveDetector(context, "dravelin_lic_for_hisp", "HISPLIVE");
        detector.applyConfig(config);
        // Copies the actions into a mutable ArrayList. An empty varargs array is passed as null,
        // not as an empty list.
        detector.startDetection(actions.length == 0 ? null : new ArrayList<>(Arrays.asList(actions)), listener);
    }

    /** The events other than Wait results. */
    private List<String> steps() {
        List<String> steps = new ArrayList<>(events);
        // removeIf drops every Wait, not just the first. For example, [next Nod, Wait, ActionPass
        // Nod] becomes [next Nod, ActionPass Nod].
        steps.removeIf("Wait"::equals);
        return steps;
    }

    private String last() {
        // Throws IndexOutOfBoundsException while nothing has been recorded. The flash loop avoids
        // this on its first frame through last(int).
        return events.get(events.size() - 1);
    }

    @Test
    public void singleFrameModeWaitsThenJudgesLiveAndNotLive() throws Exception {
        start(null);

        // An all-black frame yields a Wait whose faceType is HS_FACE_TYPE_NULL.
        feed(Frames.empty());
        // The first two face frames still wait and the third is judged, so four frames give three
        // Waits and one Live.
        feed(Frames.face().rgb());
        feed(Frames.face().rgb());
        feed(Frames.face().rgb());
        assertEquals(Arrays.asList("Wait", "Wait", "Wait", "Live"), events);
        assertEquals(FaceType.HS_FACE_TYPE_NULL, results.get(0).faceType);
        LiveResult live = results.get(3);
        assertEquals(FaceType.HS_FACE_TYPE_VALID, live.faceType);
        // The face box equals the Frames defaults: x 140, y 220, size 200.
        assertEquals(140f, live.faceX, 0f);
        assertEquals(220f, live.faceY, 0f);
        assertEquals(200f, live.faceWidth, 0f);
        assertEquals(1f, live.liveScore, 0f);
        assertEquals(Frames.WIDTH, live.frameBitmap.getWidth());
        // a JPEG whose first segment is the metadata comment
        assertEquals((byte) 0xFF, live.imageData[0]);
        // FF D8 is the JPEG start marker. Byte 2 opens the next marker, and byte 3 being FE makes
        // it a comment segment. Its two length bytes sit at 4 and 5, so the text begins at offset
        // 6.
        assertEquals((byte) 0xD8, live.imageData[1]);
        assertEquals((byte) 0xFE, live.imageData[3]);
        // Only the first 120 bytes are read, which is enough to reach the faceRect entry. The
        // assertion message prints the text on failure.
        String comment = new String(live.imageData, 6, 120, StandardCharsets.UTF_8);
        assertTrue(comment, comment.contains("\"faceRect\":{\"x\":140,\"y\":220,\"width\":200,\"height\":200}"));

        // A flat face lacks the noise texture and is judged NotLive with score 0. It is the fifth
        // result, hence index 4.
        feed(Frames.face().flat().rgb());
        assertEquals("NotLive", last());
        assertEquals(0f, results.get(4).liveScore, 0f);
    }

    @Test
    public void aLicenceKeyEncryptsTheResultImageForItsHolder() throws Exception {
        // This detector gets no applyConfig and a different licence key than start uses, and its
        // result image comes back encrypted.
        detector = new FaceLiveDetector(context, "dravelin_lic_for_hisp", "host-licence");
        detector.startDetection(null, listener);
        for (int i = 0; i < 3; i++) {
            feed(Frames.face().rgb());
        }
        // The third frame is the judged one, as in single-frame mode.
        byte[] sealed = results.get(2).imageData;
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // The key is the first 16 bytes of the SHA-256 digest of the licence key string, which
        // gives AES-128.
        byte[] key = Arrays.copyOf(sha.digest("host-licence".getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Layout of the sealed bytes: 0 to 15 are the IV, and the rest is CBC ciphertext with
        // PKCS5 padding.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(sealed, 0, 16));
        byte[] jpeg = cipher.doFinal(sealed, 16, sealed.length - 16);
        // Once decrypted, it has the same form as the plain image: a start marker, then a comment
        // marker.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xFE}, Arrays.copyOf(jpeg, 4));
    }

    @Test
    public void actionModeGuidesThenRunsEachActionInOrderAndEndsLive() throws Exception {
        // Each action has a 1000 ms delay before it starts and 5000 ms to be done.
        start(null, action(LiveAction.Nod, 1000, 5000), action(LiveAction.Still, 1000, 5000));

        // Two still frames announce Nod, then the face moving 50 px down (y 220 to 270) completes
        // the nod.
        feed(Frames.face().rgb());
        feed(Frames.face().rgb());
        feed(Frames.face().at(140, 270).rgb());
        assertEquals(Arrays.asList("next Nod", "ActionPass Nod"), steps());
        // the pause before the next action lasts its delay
        feed(Frames.face().rgb());
        assertEquals(2, steps().size());
        // Sleeping past Still's 1000 ms delay lets the next frame move on to Still.
        Thread.sleep(1100);
        feed(Frames.face().rgb());
        for (int i = 0; i < 3; i++) {
            feed(Frames.face().rgb());
        }
        // stage is the detection thread's internal step. It must read 13 after these frames,
        // before the frame that completes Still.
        assertEquals(13, detector.detectThread.stage);
        // One more still frame passes Still, and since it is the last action the run ends with
        // Live.
        feed(Frames.face().rgb());
        assertEquals(Arrays.asList("next Nod", "ActionPass Nod", "next Still", "ActionPass Still", "Live"), steps());
        LiveResult live = results.get(results.size() - 1);
        assertEquals(1f, live.liveScore, 0f);
        assertEquals((byte) 0xFF, live.imageData[0]);

        // a second start on the same detector asks for its own actions only
        events.clear();
        // The same detector restarts with a new list and no release in between.
        detector.startDetection(new ArrayList<>(Arrays.asList(action(LiveAction.OpenMouth, 500, 3000), action(LiveAction.Still, 500, 3000))), listener);
        feed(Frames.face().rgb());
        assertEquals(Arrays.asList("next OpenMouth"), steps());
    }

    @Test
    public void actionsTimeOutConflictAndLoseTheFace() throws Exception {
        // face guidance times out after the config's actionTimeout
        LiveConfig config = new LiveConfig();
        // With no face found, guidance gives up after this many milliseconds. The 1100 ms sleep
        // crosses that limit.
        config.actionTimeout = 1000;
        start(config, action(LiveAction.Blink, 500, 3000), action(LiveAction.Still, 500, 3000));
        feed(Frames.empty());
        Thread.sleep(1100);
        feed(Frames.empty());
        assertEquals(Arrays.asList("ActionTimeout FaceGuide"), steps());

        // an action times out after its own timeout, even when done on that frame
        start(null, action(LiveAction.LookUp, 500, 1000), action(LiveAction.Still, 500, 3000));
        feed(Frames.face().rgb());
        feed(Frames.face().rgb());
        Thread.sleep(1100);
        feed(Frames.face().at(140, 180).rgb());
        assertEquals(Arrays.asList("next LookUp", "ActionTimeout LookUp"), steps());

        // looking down while LookUp is asked is a conflicting action
        start(null, action(LiveAction.LookUp, 500, 3000), action(LiveAction.Still, 500, 3000));
        feed(Frames.face().rgb());
        feed(Frames.face().rgb());
        // The face moves 40 px down (220 to 260) while LookUp is asked.
        feed(Frames.face().at(140, 260).rgb());
        assertEquals(Arrays.asList("next LookUp", "ActionMutex LookUp"), steps());

        // a face lost during an action is reported by the library; one that jumps, by the detector
        start(null, action(LiveAction.OpenMouth, 500, 3000), action(LiveAction.Still, 500, 3000));
        // Raw events are checked here, Waits included. Two lost frames wait and the third reports
        // FaceBad.
        feed(Frames.face().rgb());
        for (int i = 0; i < 3; i++) {
            feed(Frames.empty());
        }
        assertEquals(Arrays.asList("next OpenMouth", "Wait", "Wait", "FaceBad"), events);
        feed(Frames.face().rgb());
        // mouthOpen stretches the dark mouth band from 72–75 to 72–89 percent of the face height.
        feed(Frames.face().mouthOpen().rgb());
        assertEquals("ActionPass OpenMouth", last());
        feed(Frames.face().rgb());
        // x jumps from 140 to 30, 110 px in one frame, with no empty frame in between.
        feed(Frames.face().at(30, 220).rgb());
        assertEquals("FaceBad", last());
    }

    @Test
    public void flashShowsWhiteThenDistinctColoursAndChecksEachOnTheFace() throws Exception {
        LiveConfig config = new LiveConfig();
        config.flash = true;
        // With flash on, three coloured lights follow the first one.
        config.lightCount = 3;
        start(config);
        // Indexed by library.flashColor. Each frame is tinted with the colour the flash currently
        // asks for, as if lit by it. Indices 0 and 1 keep the default grey 200.
        int[][] tints = {{200, 200, 200}, {200, 200, 200}, {220, 60, 60}, {60, 220, 60}, {60, 60, 220}, {200, 60, 200}};

        List<Integer> shown = new ArrayList<>();
        // Runs at most 20 frames and stops once the last event is an ActionPass. last(frame) gives
        // "" before the first frame, because events may still be empty.
        for (int frame = 0; frame < 20 && !last(frame).startsWith("ActionPass"); frame++) {
            // Only events added by this frame are scanned for light changes.
            int seen = events.size();
            int[] tint = tints[library.flashColor];
            feed(Frames.face().tint(tint[0], tint[1], tint[2]).rgb());
            for (String event : events.subList(seen, events.size())) {
                if (event.startsWith("light ")) {
                    shown.add(LightColor.valueOf(event.substring(6)).ordinal());
                    // Each light's ordinal must equal the colour the library reports right after
                    // that frame.
                    assertEquals((int) shown.get(shown.size() - 1), library.flashColor);
                }
            }
        }
        assertEquals("ActionPass Still", last());
        // Four lights: the first one (ordinal 1) plus lightCount 3, all distinct.
        assertEquals(4, shown.size());
        assertEquals(1, (int) shown.get(0));
        assertEquals(4, shown.stream().distinct().count());

        // a face that shows another colour than the flash fails it
        start(config);
        for (int i = 0; i < 4; i++) {
            feed(Frames.face().rgb());
        }
        // Picks a colour the flash is not asking for: 3, or 4 when 3 is the one asked.
        int wrong = library.flashColor == 3 ? 4 : 3;
        feed(Frames.face().tint(tints[wrong][0], tints[wrong][1], tints[wrong][2]).rgb());
        assertEquals("FlashBad", last());
    }

    private String last(int frame) {
        return frame == 0 ? "" : last();
    }

    @Test
    public void applyConfigSendsEachSettingWithDefaults() throws Exception {
        // start(null) passes a null config to applyConfig, which must still send these defaults.
        start(null);
        assertEquals("80", library.config.get("min_eye_dist"));
        assertEquals("180", library.config.get("max_eye_dist"));
        assertEquals("30", library.config.get("roi_bottom"));
        assertEquals("0", library.config.get("allow_face_occlusion"));
        assertEquals("0.65", library.config.get("live_quality_thresh"));

        LiveConfig config = new LiveConfig();
        config.minEyeDist = 120;
        // maxEyeDist 100 is below minEyeDist 120.
        config.maxEyeDist = 100;
        config.roiLeft = 40;
        config.forbidOcclusion = false;
        config.lightGuardHook = true;
        config.qualityThresh = 0.8f;
        detector.applyConfig(config);
        assertEquals("120", library.config.get("min_eye_dist"));
        // a maximum below the configured minimum keeps the default
        assertEquals("180", library.config.get("max_eye_dist"));
        assertEquals("40", library.config.get("roi_left"));
        // Fields left unset in LiveConfig still send their defaults, for example roi_right 30.
        assertEquals("30", library.config.get("roi_right"));
        // Flags are sent as "0" or "1". forbidOcclusion false is inverted into
        // allow_face_occlusion "1".
        assertEquals("1", library.config.get("allow_face_occlusion"));
        assertEquals("1", library.config.get("light_guard_hook"));
        // Floats are sent as their string form, so 0.8f becomes "0.8".
        assertEquals("0.8", library.config.get("live_quality_thresh"));
    }

    @Test
    public void stopDropsQueuedResultsAndReleaseStopsTheThreadFirst() throws Exception {
        start(null);
        FaceLiveDetector.DetectThread thread = detector.detectThread;
        // Fed without feed(), so the frame's results stay queued on the main looper.
        detector.feedFrame(Frames.face().rgb(), Frames.WIDTH, Frames.HEIGHT, 24, 0, false);
        for (int i = 0; i < 10000 && thread.frameReady; i++) {
            Thread.sleep(1);
        }
        // Stopping before the looper runs must leave events empty: the queued result is dropped,
        // not delivered.
        detector.stopDetection();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());

        // release must end the detection thread before it returns and must clear the library's
        // model.
        detector.release();
        detector = null;
        assertFalse(thread.isAlive());
        assertNull(library.model);
    }

    @Test
    public void constructorRejectsBadKeysMissingModelsAndUnsafeDevices() throws Exception {
        // This licence key is refused with code 1.
        assertEquals(1, expectFailure("授权").code);

        File models = new File(context.getFilesDir(), "HSFaceData");
        File model = new File(models, "face.model");
        // The delete must succeed, so face.model exists at this point. Replacing it with a
        // directory makes the constructor fail with code 2.
        assertTrue(model.delete());
        assertTrue(model.mkdir());
        assertEquals(2, expectFailure("HISPLIVE").code);
        assertTrue(model.delete() && models.delete());

        // Making HSFaceData a plain file leaves no folder to copy the models into.
        assertTrue(models.createNewFile());
        assertEquals("copy models failed, please check storage cache", expectFailure("HISPLIVE").getMessage());
        assertTrue(models.delete());

        // Build tags of test-keys make the constructor refuse the device.
        ShadowBuild.setTags("test-keys");
        assertEquals("the device is unsafe", expectFailure("HISPLIVE").getMessage());
    }

    private LiveException expectFailure(String licKey) {
        try {
            // A construction that succeeds is released at once before the AssertionError is
            // thrown.
            new FaceLiveDetector(context, "dravelin_lic_for_hisp", licKey).release();
        } catch (LiveException e) {
            return e;
        }
        throw new AssertionError("no LiveException");
    }

    @Test
    public void toRgbRotatesAndMirrorsCameraFrames() {
        // a 2×2 grey frame with four distinct lumas and neutral chroma
        byte[] nv21 = {10, 20, 30, 40, (byte) 128, (byte) 128};
        byte[] rgb = new byte[12];
        // Rotating 90° clockwise turns the luma rows [10 20 / 30 40] into [30 10 / 40 20]. With
        // chroma 128, each red equals its luma.
        ImageUtil.toRgb(nv21, rgb, 2, 2, 90, false);
        assertArrayEquals(new int[] {30, 10, 40, 20}, reds(rgb));
        // The 270° turn gives [20 40 / 10 30], and mirroring each row gives [40 20 / 30 10].
        ImageUtil.toRgb(nv21, rgb, 2, 2, 270, true);
        assertArrayEquals(new int[] {40, 20, 30, 10}, reds(rgb));
        ImageUtil.toRgb(nv21, rgb, 2, 2, 180, false);
        assertArrayEquals(new int[] {40, 30, 20, 10}, reds(rgb));
        // camera colours survive the conversion
        byte[] face = Frames.face().flat().tint(220, 60, 60).rgb();
        byte[] back = new byte[face.length];
        ImageUtil.toRgb(Frames.toNv21(face, Frames.WIDTH, Frames.HEIGHT), back, Frames.WIDTH, Frames.HEIGHT, 0, false);
        // Row 320, column 240 is the frame centre. It lies in the face at 50 percent both ways,
        // clear of the eyes and mouth, so it carries the tint.
        int centre = ((320 * Frames.WIDTH) + 240) * 3;
        assertNotEquals(0, back[centre] & 0xFF);
        // The ±4 tolerance allows for rounding in the RGB to NV21 to RGB round trip.
        assertEquals(220, back[centre] & 0xFF, 4);
        assertEquals(60, back[centre + 1] & 0xFF, 4);
    }

    /**
     * Reads the red channel of each packed RGB pixel as an unsigned value.
     */
    private static int[] reds(byte[] rgb) {
        int[] reds = new int[rgb.length / 3];
        for (int i = 0; i < reds.length; i++) {
            reds[i] = rgb[i * 3] & 0xFF;
        }
        return reds;
    }
}
