package com.dravelin.live.vl.sdk;

import com.sun.jna.Memory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the vendor's native face-liveness library, which can't be had. It decides from the
 * RGB frames it is given, with the levels of the model file "face.model" that liveInit loads:
 * pixels brighter than bright_level form the face (its bounding box; separate column runs are
 * several faces), pixels darker than dark_level inside the box are eyes (upper half) and mouth
 * (lower half), and the liveness score is the face's fine texture (a flat photo scores 0).
 * Actions are judged against the first valid frame of their stage: the face moving up, down, left
 * or right by move_ratio of its size, growing or shrinking by scale_ratio, the eyes closing, or
 * the mouth opening by mouth_open_thresh. Under the flash the face must take each colour set; with
 * light_guard_hook on, a still face with a colour cast fails as a replayed screen. Status codes:
 * 0 wait, 1 live, 2 not live, 3 face bad, 4 conflicting action, 5 flash bad, 6 step done.
 */
public final class THIDLiveDetectLibrary {

    public static final THIDLiveDetectLibrary INSTANCE = new THIDLiveDetectLibrary();

    /** Every setting handed to setLiveConfig, by key. */
    public final Map<String, String> config = new HashMap<>();

    public Properties model;
    public int flashColor;

    private Face reference;
    private int referenceStage = -1;
    private int validFrames;
    private int lostFrames;
    private boolean flashDone;

    static final class Face {
        int type;
        int faceNum;
        int left;
        int top;
        int right;
        int bottom;
        float upperDark;
        float lowerDark;
        float red;
        float green;
        float blue;
        float texture;

        float width() {
            return right - left + 1;
        }

        float height() {
            return bottom - top + 1;
        }
    }

    public int liveInit(String modelPath, String primeKey, String appTag) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(modelPath, "face.model"))) {
            properties.load(in);
        } catch (IOException e) {
            return 2;
        }
        model = properties;
        liveReset();
        return 0;
    }

    public void setLiveConfig(String key, String value) {
        config.put(key, value);
    }

    public void liveReset() {
        reference = null;
        referenceStage = -1;
        validFrames = 0;
        lostFrames = 0;
        flashColor = 0;
        flashDone = false;
    }

    public void liveDestroy() {
        liveReset();
        model = null;
    }

    public void setFlashColor(int color) {
        flashColor = color;
        flashDone = false;
    }

    /** Fills key with len random letters and digits. */
    public void getRandomKey(byte[] key, int len) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < len; i++) {
            key[i] = (byte) chars.charAt(random.nextInt(chars.length()));
        }
    }

    /** Single-frame liveness: a verdict once steady_frames valid frames came in a row. */
    public int liveDetectSingle(byte[] rgb, int width, int height, THIDFaceLiveResult result) {
        Face face = analyze(rgb, width, height, result);
        if (face == null || face.type != 1) {
            validFrames = 0;
            return result.liveStatus = 0;
        }
        if (++validFrames < level("steady_frames")) {
            return result.liveStatus = 0;
        }
        return verdict(face, result);
    }

    /** One frame of the action or flash sequence; stage is the action the detector waits for. */
    public int liveDetectFrame(byte[] rgb, int width, int height, int stage, int lightCheck, THIDFaceLiveResult result) {
        Face face = analyze(rgb, width, height, result);
        if (stage != referenceStage) {
            referenceStage = stage;
            reference = null;
            validFrames = 0;
            lostFrames = 0;
        }
        if (face == null || face.type != 1) {
            boolean inAction = stage >= 1 && stage <= 11;
            return result.liveStatus = inAction && ++lostFrames >= level("lost_frames") ? 3 : 0;
        }
        lostFrames = 0;
        validFrames++;
        if (reference == null) {
            reference = face;
        }
        int status;
        if (stage == 12) {
            status = 6;
        } else if (stage == 13) {
            Memory frame = new Memory(rgb.length);
            frame.write(0, rgb, 0, rgb.length);
            result.data = frame;
            result.width = width;
            result.height = height;
            status = verdict(face, result);
        } else if (stage == 1) {
            if (flashColor != 0) {
                status = flashStep(face);
            } else if (setting("light_guard_hook", 0) == 1 && tint(face) != 1) {
                // the light guard takes a colour cast on a still face for a replayed screen
                status = 5;
            } else {
                status = validFrames >= level("steady_frames") ? 6 : 0;
            }
        } else if (stage >= 2 && stage <= 11) {
            status = actionStep(stage, face);
        } else {
            status = 0;
        }
        return result.liveStatus = status;
    }

    private int verdict(Face face, THIDFaceLiveResult result) {
        result.liveScore = Math.min(1f, face.texture / level("texture_scale"));
        return result.liveStatus = result.liveScore >= setting("live_quality_thresh", 0.65f) ? 1 : 2;
    }

    /** The face must reflect the flash colour: 6 once it does, 5 when it shows another colour. */
    private int flashStep(Face face) {
        if (flashDone) {
            return 0;
        }
        int shown = tint(face);
        if (shown == flashColor) {
            flashDone = true;
            return 6;
        }
        return shown == 1 ? 0 : 5;
    }

    /** The colour the face reflects: 1 white (no cast), 2 red, 3 green, 4 blue, 5 purple. */
    private int tint(Face face) {
        float ratio = level("tint_ratio");
        if (face.red > ratio * face.green && face.red > ratio * face.blue) {
            return 2;
        } else if (face.green > ratio * face.red && face.green > ratio * face.blue) {
            return 3;
        } else if (face.blue > ratio * face.red && face.blue > ratio * face.green) {
            return 4;
        } else if (face.red > ratio * face.green && face.blue > ratio * face.green) {
            return 5;
        }
        return 1;
    }

    private int actionStep(int stage, Face face) {
        float move = level("move_ratio");
        float scaleRatio = level("scale_ratio");
        float dx = ((face.left + face.right) - (reference.left + reference.right)) / 2f / reference.width();
        float dy = ((face.top + face.bottom) - (reference.top + reference.bottom)) / 2f / reference.height();
        float scale = face.width() / reference.width();
        boolean up = dy < -move;
        boolean down = dy > move;
        boolean left = dx < -move;
        boolean right = dx > move;
        boolean near = scale > 1 + scaleRatio;
        boolean far = scale < 1 - scaleRatio;
        boolean blink = reference.upperDark > 0 && face.upperDark < reference.upperDark * 0.2f;
        boolean mouth = face.lowerDark > reference.lowerDark * (1 + setting("mouth_open_thresh", 0.3f))
                && face.lowerDark > 0;
        boolean[] done = {false, false, up || down, left || right, blink, mouth, up, down, left, right, near, far};
        if (done[stage]) {
            return 6;
        }
        return up || down || left || right || near || far || blink || mouth ? 4 : 0;
    }

    /**
     * Finds the face and fills the result's face fields; null when the library was not initialised.
     * Face types: 0 none, 1 valid, 2 several, 3 too close, 4 too far, 5 outside the margins.
     */
    private Face analyze(byte[] rgb, int width, int height, THIDFaceLiveResult result) {
        if (model == null) {
            return null;
        }
        int bright = (int) level("bright_level");
        int dark = (int) level("dark_level");
        Face face = new Face();
        face.left = width;
        face.top = height;
        face.right = -1;
        face.bottom = -1;
        boolean[] columns = new boolean[width];
        int count = 0;
        long red = 0;
        long green = 0;
        long blue = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 3;
                if (brightness(rgb, i) > bright) {
                    count++;
                    red += rgb[i] & 0xFF;
                    green += rgb[i + 1] & 0xFF;
                    blue += rgb[i + 2] & 0xFF;
                    columns[x] = true;
                    face.left = Math.min(face.left, x);
                    face.right = Math.max(face.right, x);
                    face.top = Math.min(face.top, y);
                    face.bottom = Math.max(face.bottom, y);
                }
            }
        }
        result.faceInspector.faceType = 0;
        result.faceInspector.faceNum = 0;
        if (count < level("min_face_pixels")) {
            return face;
        }
        for (int x = 0; x < width; x++) {
            if (columns[x] && (x == 0 || !columns[x - 1])) {
                face.faceNum++;
            }
        }
        face.red = (float) red / count;
        face.green = (float) green / count;
        face.blue = (float) blue / count;
        long edges = 0;
        int pairs = 0;
        int middle = (face.top + face.bottom) / 2;
        for (int y = face.top; y <= face.bottom; y++) {
            for (int x = face.left; x <= face.right; x++) {
                int i = (y * width + x) * 3;
                int value = brightness(rgb, i);
                if (value < dark) {
                    if (y < middle) {
                        face.upperDark++;
                    } else {
                        face.lowerDark++;
                    }
                } else if (value > bright && x > face.left && brightness(rgb, i - 3) > bright) {
                    edges += Math.abs(value - brightness(rgb, i - 3));
                    pairs++;
                }
            }
        }
        float area = face.width() * face.height();
        face.upperDark /= area;
        face.lowerDark /= area;
        face.texture = pairs == 0 ? 0 : (float) edges / pairs;

        float eyeDist = face.width() * level("eye_ratio");
        if (face.faceNum > 1) {
            face.type = 2;
        } else if (eyeDist > setting("max_eye_dist", 180)) {
            face.type = 3;
        } else if (eyeDist < setting("min_eye_dist", 80)) {
            face.type = 4;
        } else if (face.left < setting("roi_left", 30) || face.top < setting("roi_top", 30)
                || face.right >= width - setting("roi_right", 30) || face.bottom >= height - setting("roi_bottom", 30)) {
            face.type = 5;
        } else {
            face.type = 1;
        }

        THIDFaceLiveResult.FaceInspector inspector = result.faceInspector;
        inspector.faceType = face.type;
        inspector.faceNum = face.faceNum;
        inspector.faceRect.x = face.left;
        inspector.faceRect.y = face.top;
        inspector.faceRect.width = face.width();
        inspector.faceRect.height = face.height();
        THIDFacePoint points = inspector.facePoint;
        points.left_eye = point(face, 0.3f, 0.35f);
        points.right_eye = point(face, 0.7f, 0.35f);
        points.nose_tip = point(face, 0.5f, 0.55f);
        points.left_mouth = point(face, 0.35f, 0.75f);
        points.right_mouth = point(face, 0.65f, 0.75f);
        points.top_mouth = point(face, 0.5f, 0.7f);
        points.bottom_mouth = point(face, 0.5f, 0.8f);
        return face;
    }

    private static THIDPoint point(Face face, float fx, float fy) {
        return new THIDPoint(face.left + fx * face.width(), face.top + fy * face.height());
    }

    private static int brightness(byte[] rgb, int i) {
        return Math.max(rgb[i] & 0xFF, Math.max(rgb[i + 1] & 0xFF, rgb[i + 2] & 0xFF));
    }

    private float level(String key) {
        return Float.parseFloat(model.getProperty(key).trim());
    }

    private float setting(String key, float fallback) {
        String value = config.get(key);
        return value == null ? fallback : Float.parseFloat(value);
    }
}
