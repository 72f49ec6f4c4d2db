/*
 * Runs face liveness detection on camera frames in a background thread and reports progress to a
 * listener on the main thread. The constructor copies the model assets, configures and initialises
 * the detection library, creates a main-looper Handler and starts DetectThread. Callers then set
 * options with applyConfig, begin with startDetection, push frames through feedFrame and finish
 * with stopDetection or release. Each frame sits in a single slot until DetectThread converts it
 * to RGB and runs either single-frame detection or the action and flash state machine. Results are
 * posted as Handler messages whose what codes 1 to 4 handleMessage routes to the four listener
 * callbacks.
 */
package face.liveness;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.dravelin.live.vl.sdk.THIDFaceLiveResult;
import com.dravelin.live.vl.sdk.THIDFacePoint;
import com.dravelin.live.vl.sdk.THIDFaceRect;
import com.dravelin.live.vl.sdk.THIDLiveDetectLibrary;
import com.dravelin.live.vl.sdk.THIDPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 人脸活体检测器
 * 
 * 检测过程中的运行状态和检测结果通过FaceLiveListener回调。
 */
public class FaceLiveDetector implements Handler.Callback {

    /**
     * Log tag used for the initialisation messages written by the constructor.
     */
    public static final String TAG = FaceLiveDetector.class.getSimpleName();

    /*
	 活体检测结果回调
  	*/
    public FaceLiveListener listener = null;

    /*
      UI线程回调处理类
    */
    public Handler handler;

    /*
      活体检测线程
    */
    public DetectThread detectThread = null;

    /*
      是否继续执行活体检测线程
    */
    public volatile boolean running = false;

    /*
      活体检测模式--动作活体，单目活体
    */
    public boolean actionMode = false;

    /*
      是否开启闪光检测
    */
    public boolean flashEnabled = false;

    /*
      是否开启背景环境光检测
     */
    public boolean lightCheck = false;

    /*
      闪光检测使用的颜色个数
     */
    public int lightCount = 0;

    /*
      人脸引导阶段超时时间, 不大于0时不检测超时
    */
    public int actionTimeout = 0;

    /*
      授权密钥，不为空时用于加密活体检测结果图片
     */
    public String licenseKey = null;

    /*
      随机密钥，用于加密活体检测结果图片
     */
    public String randomKey = null;

    /**
     * 活体检测线程
     */
    public class DetectThread extends Thread {

        //  视频帧数据
        public final FrameData frame = new FrameData();
        // 标记是否当前帧是否属于有效帧，且未处理
        public volatile boolean frameReady = false;
        //标记是否运行此检测线程
        public volatile boolean detecting = false;
        // 动作配置列表
        public final ArrayList<ActionConfig> actions = new ArrayList<>(0);
        //  上一帧人脸, 用于判断人脸位置是否变化
        public THIDFaceRect lastFaceRect = new THIDFaceRect();
        // 当前检测阶段
        public int stage;
        // 下一个动作
        public int actionOrdinal;
        // 保存当前做到第几个单动作
        public int actionIndex;
        // 当前阶段开始时间
        public long stageStartTime;
        // 保存闪光灯信息, 即灯光顺序
        public int[] flashSequence;
        // 保存当前做到第几个闪光灯
        public int flashIndex;
        // 保存当前闪光灯颜色
        public int flashColor;

        /**
         * Face box and landmarks of the most recent Live or NotLive frame. They are set just
         * before buildImageData, which reads these fields instead of taking them as arguments, so
         * both stay null until the first final result.
         */
        public JSONObject faceRectJson;
        public JSONObject facePointJson;

        /**
         * 活体检测（单目活体）
         *
         * @param rgb    图片信息
         * @param width  宽度
         * @param height 高度
         */
        public final void detectSingle(byte[] rgb, int width, int height) {
            // One library call settles the frame: liveStatus 0 keeps waiting, 1 means live and 2
            // not live, and any other status posts no message. Face type and box are copied for
            // every frame, whatever the status.
            THIDFaceLiveResult faceliveResult = new THIDFaceLiveResult();
            LiveResult liveResult = new LiveResult();
            THIDLiveDetectLibrary.INSTANCE.liveDetectSingle(rgb, width, height, faceliveResult);
            liveResult.faceType = toFaceType(faceliveResult.faceInspector.faceType);
            liveResult.faceX = faceliveResult.faceInspector.faceRect.x;
            liveResult.faceY = faceliveResult.faceInspector.faceRect.y;
            liveResult.faceWidth = faceliveResult.faceInspector.faceRect.width;
            liveResult.faceHeight = faceliveResult.faceInspector.faceRect.height;

            // Every message, Wait included, carries the frame that was judged, so the listener can
            // always show it.
            liveResult.frameBitmap = toBitmap(rgb, width, height);

            // All results use what 1 with a LiveStatus ordinal in arg1, and handleMessage turns it
            // back with toLiveStatus, so those ordinals must stay in step with the numbers that
            // method checks.
            if (faceliveResult.liveStatus == 0) {
                Message message = handler.obtainMessage();
                message.obj = liveResult;
                message.what = 1;
                message.arg1 = LiveStatus.Wait.ordinal();
                handler.sendMessage(message);
            } else if (faceliveResult.liveStatus == 1) {
                // Only final results get a score; a Wait result keeps the default value of
                // LiveResult.
                liveResult.liveScore = faceliveResult.liveScore;

                Bitmap bitmap = toBitmap(rgb, width, height);

                // The JSON fields must be filled before buildImageData runs, because it reads them
                // from this thread object.
                faceRectJson = rectToJson(faceliveResult.faceInspector.faceRect);
                facePointJson = pointsToJson(faceliveResult.faceInspector.facePoint);

                liveResult.imageData = buildImageData(bitmap);
                Message message = handler.obtainMessage();
                message.obj = liveResult;
                message.what = 1;
                message.arg1 = LiveStatus.Live.ordinal();
                handler.sendMessage(message);
            } else if (faceliveResult.liveStatus == 2) {
                liveResult.liveScore = faceliveResult.liveScore;

                Bitmap bitmap = toBitmap(rgb, width, height);

                faceRectJson = rectToJson(faceliveResult.faceInspector.faceRect);
                facePointJson = pointsToJson(faceliveResult.faceInspector.facePoint);

                liveResult.imageData = buildImageData(bitmap);
                Message message = handler.obtainMessage();
                message.obj = liveResult;
                message.what = 1;
                message.arg1 = LiveStatus.NotLive.ordinal();
                handler.sendMessage(message);
            }
        }

        /**
         * Centre of a box from its corner and size: x 10 with width 40 gives a centre x of 30.
         */
        public final THIDPoint toCenterPoint(THIDFaceRect rect) {
            float x = rect.x + 0.5f * rect.width;
            float y = rect.y + 0.5f * rect.height;
            return new THIDPoint(x, y);
        }

        /**
         * Straight-line distance between two points: (0,0) to (3,4) gives 5.
         */
        public final double distance(THIDPoint o, THIDPoint n) {
            float x = n.x - o.x;
            float y = n.y - o.y;
            return Math.sqrt(x * x + y * y);
        }

        /**
         * Expands packed three-byte pixels into four-byte pixels, sets every fourth byte to 0xFF
         * (opaque alpha for ARGB_8888) and copies the result into a new bitmap. A width or height
         * of zero or less returns null instead of a bitmap.
         */
        public final Bitmap toBitmap(byte[] data, int width, int height) {
            if (width <= 0 || height <= 0) {
                return null;
            }
            byte[] rgba = new byte[data.length * 4];
            // The pixel count comes from the data length: a 2x2 frame has 12 bytes, giving 4
            // pixels and alpha bytes at positions 3, 7, 11 and 15.
            for (int i = 0; i < data.length / 3; ++i) {
                rgba[i * 4] = data[i * 3];
                rgba[i * 4 + 1] = data[i * 3 + 1];
                rgba[i * 4 + 2] = data[i * 3 + 2];
                rgba[i * 4 + 3] = (byte) 0xFF;
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
            return bitmap;
        }

        /**
         * Maps a color code from flashSequence (1 to 5) to LightColor; 0 and any unknown code give
         * LightNone.
         */
        public final LightColor toLightColor(int ordinal) {
            if (ordinal == 1) {
                return LightColor.LightWhite;
            } else if (ordinal == 2) {
                return LightColor.LightRed;
            } else if (ordinal == 3) {
                return LightColor.LightGreen;
            } else if (ordinal == 4) {
                return LightColor.LightBlue;
            } else if (ordinal == 5) {
                return LightColor.LightPurple;
            } else {
                return LightColor.LightNone;
            }
        }

        /**
         * Turns a stage code into the action reported to the listener: 1 Still through 12
         * FaceGuide. The pause stage 0 and the done stage 13 both come out as Idle.
         */
        public final LiveAction toActionType(int ordinal) {
            if (ordinal == 1) {
                return LiveAction.Still;
            } else if (ordinal == 2) {
                return LiveAction.Nod;
            } else if (ordinal == 3) {
                return LiveAction.Shake;
            } else if (ordinal == 4) {
                return LiveAction.Blink;
            } else if (ordinal == 5) {
                return LiveAction.OpenMouth;
            } else if (ordinal == 6) {
                return LiveAction.LookUp;
            } else if (ordinal == 7) {
                return LiveAction.LookDown;
            } else if (ordinal == 8) {
                return LiveAction.LookLeft;
            } else if (ordinal == 9) {
                return LiveAction.LookRight;
            } else if (ordinal == 10) {
                return LiveAction.MoveNear;
            } else if (ordinal == 11) {
                return LiveAction.MoveFar;
            } else if (ordinal == 12) {
                return LiveAction.FaceGuide;
            } else {
                return LiveAction.Idle;
            }
        }

        /**
         * Maps the library's face type codes 1 to 16 to FaceType; 0 and any unknown code keep
         * HS_FACE_TYPE_NULL.
         */
        public final FaceType toFaceType(int ordinal) {
            FaceType type = FaceType.HS_FACE_TYPE_NULL;
            switch (ordinal) {
                case 1 -> type = FaceType.HS_FACE_TYPE_VALID;
                case 2 -> type = FaceType.HS_FACE_TYPE_MULTI;
                case 3 -> type = FaceType.HS_FACE_TYPE_CLOSE;
                case 4 -> type = FaceType.HS_FACE_TYPE_FAR;
                case 5 -> type = FaceType.HS_FACE_TYPE_OUTSIDE;
                case 6 -> type = FaceType.HS_FACE_TYPE_YAW;
                case 7 -> type = FaceType.HS_FACE_TYPE_PITCH;
                case 8 -> type = FaceType.HS_FACE_TYPE_ROLL;
                case 9 -> type = FaceType.HS_FACE_TYPE_BLUR;
                case 10 -> type = FaceType.HS_FACE_TYPE_LIGHT;
                case 11 -> type = FaceType.HS_FACE_TYPE_MASK;
                case 12 -> type = FaceType.HS_FACE_TYPE_OCCLUSION;
                case 13 -> type = FaceType.HS_FACE_TYPE_GLASSES;
                case 14 -> type = FaceType.HS_FACE_TYPE_MOVING;
                case 15 -> type = FaceType.HS_FACE_TYPE_MOUTH_OPEN;
                case 16 -> type = FaceType.HS_FACE_TYPE_EYES_CLOSE;
                default -> {
                }
            }
            return type;
        }

        /**
         * Finds the pause before an action by matching its ordinal against each configured action;
         * the first match wins, and with no match the pause is 1000 ms.
         */
        public final int getActionDelay(int actionOrdinal) {
            for (ActionConfig actionConfig : actions) {
                if (actionOrdinal == actionConfig.action.ordinal()) {
                    return actionConfig.delay;
                }
            }
            return 1000;
        }

        /**
         * Same lookup for an action's time limit, defaulting to 8000 ms. In flash mode it is
         * called with stage 1, so Still's timeout bounds the whole color sequence.
         */
        public final int getActionDuration(int actionOrdinal) {
            for (ActionConfig actionConfig : actions) {
                if (actionOrdinal == actionConfig.action.ordinal()) {
                    return actionConfig.timeout;
                }
            }
            return 8000;
        }

        // 从字符串中随机获取N个数字
        public final String randomDigits(String digits, int num) {
            // Returns num digits drawn without repeats from the input: "2345" with num 3 may give
            // "523". A null or empty input gives an empty string. num must not exceed the number
            // of digits, or the arraycopy below throws.
            StringBuilder result = new StringBuilder();
            int[] nums = parseDigits(digits);
            if (nums == null) {
                return result.toString();
            }
            // A Fisher-Yates pass: each position from the end swaps with a random position at or
            // before it, so every order is equally likely.
            Random random = new Random();
            for (int i = nums.length - 1; i >= 0; --i) {
                int j = random.nextInt(i + 1);
                int t = nums[j];
                nums[j] = nums[i];
                nums[i] = t;
            }

            int[] selected = new int[num];
            System.arraycopy(nums, 0, selected, 0, num);
            for (int i = 0; i < num; ++i) {
                result.append(selected[i]);
            }
            return result.toString();
        }

        // 将数字字符串转换为整数数组
        public final int[] parseDigits(String digits) {
            // Each character becomes its digit value, so "1423" gives [1, 4, 2, 3]. A null or
            // empty string returns null, and a character that is not a digit makes
            // Integer.parseInt throw NumberFormatException.
            if (!TextUtils.isEmpty(digits)) {
                digits.trim();
                digits.replace(" ", "");
                int[] nums = new int[digits.length()];
                for (int i = 0; i < nums.length; ++i) {
                    nums[i] = Integer.parseInt(digits.substring(i, i + 1));
                }
                return nums;
            }

            return null;
        }

        /**
         * Writes seven landmarks (both eyes, nose tip and four mouth points) as fourteen integer
         * keys, with coordinates truncated toward zero. A JSONException is only logged, and the
         * object is returned with whatever keys were already added.
         */
        public final JSONObject pointsToJson(THIDFacePoint facePoint) {
            JSONObject info = new JSONObject();
            try {
                info.put("left_eye_x", (int) facePoint.left_eye.x);
                info.put("left_eye_y", (int) facePoint.left_eye.y);
                info.put("right_eye_x", (int) facePoint.right_eye.x);
                info.put("right_eye_y", (int) facePoint.right_eye.y);
                info.put("nose_tip_x", (int) facePoint.nose_tip.x);
                info.put("nose_tip_y", (int) facePoint.nose_tip.y);
                info.put("mouth_left_x", (int) facePoint.left_mouth.x);
                info.put("mouth_left_y", (int) facePoint.left_mouth.y);
                info.put("mouth_right_x", (int) facePoint.right_mouth.x);
                info.put("mouth_right_y", (int) facePoint.right_mouth.y);
                info.put("mouth_top_x", (int) facePoint.top_mouth.x);
                info.put("mouth_top_y", (int) facePoint.top_mouth.y);
                info.put("mouth_bottom_x", (int) facePoint.bottom_mouth.x);
                info.put("mouth_bottom_y", (int) facePoint.bottom_mouth.y);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return info;
        }

        /**
         * Box values are truncated toward zero, so x 12.9 is stored as 12.
         */
        public final JSONObject rectToJson(THIDFaceRect rect) {
            JSONObject info = new JSONObject();
            try {
                info.put("x", (int) rect.x);
                info.put("y", (int) rect.y);
                info.put("width", (int) rect.width);
                info.put("height", (int) rect.height);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return info;
        }

        /**
         * Bundles the bitmap with metadata JSON (sdkVer plus the face box and landmarks saved by
         * the caller) through ImageEncoder.encodeImage. The result is then passed to
         * ImageEncoder.encryptImage with the detector's randomKey, but only when licenseKey is
         * non-empty. licenseKey is null when the default key or null was given to the constructor.
         */
        public final byte[] buildImageData(Bitmap bitmap) {
            // 构建结果图片数据
            byte[] base64 = null;
            JSONObject info = new JSONObject();
            try {
                info.put("sdkVer", "Android-4.1.1");
                info.put("faceRect", faceRectJson);
                info.put("facePoint", facePointJson);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            base64 = ImageEncoder.encodeImage(bitmap, info);
            // 授权密钥不为空才需要加密
            if (licenseKey != null && licenseKey.length() > 0) {
                base64 = ImageEncoder.encryptImage(base64, licenseKey, randomKey);
            }

            return base64;
        }

        /**
         * Fields are filled later: setActions and initFlashSequence run on every startDetection.
         */
        public DetectThread() {
        }

        /**
         * The sequence always starts with code 1, followed by distinct codes from 2 to 5: a
         * lightCount of 2 to 4 picks that many, any other value picks 3. lightCount 2 may
         * give [1, 4, 2]. lightCount is read here, so applyConfig must come first. flashColor 0
         * with flashIndex -1 makes the first updateAction switch to index 0.
         */
        public void initFlashSequence() {
            StringBuilder sequence = new StringBuilder();
            sequence.append(1);
            if (lightCount > 1 && lightCount < 5) {
                sequence.append(randomDigits("2345", lightCount));
            } else {
                sequence.append(randomDigits("2345", 3));
            }
            // Digits are joined into one string and parsed back, so every entry is a single color
            // code from 1 to 5, for example "1423" becomes [1, 4, 2, 3].
            flashSequence = parseDigits(sequence.toString());
            flashColor = 0;
            flashIndex = -1;
        }

        /**
         * State machine advanced once per detectFrame call. Stage 12 is face guidance, 0 the pause
         * between actions, 13 all done; any other stage waits for the action with that code.
         * actionIndex is the current position in actions, -1 during guidance. Status 6 means the
         * current step is complete, 4 a conflicting action.
         */
        public final void updateAction(int liveStatus, FaceType faceType) {
            long now = System.currentTimeMillis();
            // With flash on, stage 1 (Still in toActionType) spans the whole color sequence, so
            // one status 6 completes one color rather than the action.
            if (stage == 1 && flashEnabled) {
                if (flashColor == 0) { // 开始切换闪光灯
                    // flashColor 0 means the next color is due. The pre-increment moves flashIndex
                    // from -1 to 0 on the first frame. Once the index passes the end, no color is
                    // sent and flashColor stays 0.
                    if (++flashIndex < flashSequence.length) {
                        flashColor = flashSequence[flashIndex];

                        // The library is told which color to expect, then what 4 is posted so
                        // handleMessage calls onLightColor with the matching LightColor.
                        THIDLiveDetectLibrary.INSTANCE.setFlashColor(flashColor);

                        Message message = handler.obtainMessage();
                        message.what = 4;
                        message.obj = toLightColor(flashColor);
                        handler.sendMessage(message);
                    }
                } else if ((now - stageStartTime) > getActionDuration(stage)) { // 闪光灯动作超时
                    Message message = handler.obtainMessage();
                    message.what = 3;
                    message.obj = toActionType(stage);
                    message.arg1 = ActionState.ActionTimeout.ordinal();
                    handler.sendMessage(message);
                } else if ((liveStatus == 6)) {
                    if (flashIndex < flashSequence.length - 1) {
                        flashColor = 0;
                    }
                    if (flashIndex == flashSequence.length - 1) {
                        Message message = handler.obtainMessage();
                        message.what = 3;
                        message.obj = toActionType(stage);
                        message.arg1 = ActionState.ActionPass.ordinal();
                        handler.sendMessage(message);
                        // After a pass, a following action puts the machine into pause stage 0,
                        // with actionOrdinal naming that next action so getActionDelay uses its
                        // delay. Passing the last action moves the machine to stage 13, the done
                        // code.
                        if (actionIndex < actions.size() - 1) {
                            stage = 0;
                            actionOrdinal = actions.get(actionIndex + 1).action.ordinal();
                            stageStartTime = System.currentTimeMillis();
                        }
                        if (actionIndex == actions.size() - 1) {
                            stage = 13;
                            actionOrdinal = 13;
                            stageStartTime = System.currentTimeMillis();
                        }
                    }
                }
            } else {
                if (stage == 12) { // 人脸引导阶段
                    if (liveStatus == 6) {
                        // Passing guidance moves actionIndex from -1 to 0 and starts the first
                        // action at once, with no delay.
                        if (++actionIndex < actions.size()) {
                            stage = actions.get(actionIndex).action.ordinal();
                            stageStartTime = System.currentTimeMillis();
                            Message message = handler.obtainMessage();
                            message.what = 2;
                            message.obj = toActionType(stage);
                            message.arg1 = ActionState.ActionWait.ordinal();
                            handler.sendMessage(message);
                        }
                    } else if (actionTimeout > 0 && (now - stageStartTime) > actionTimeout) { // 人脸引导超时
                        Message message = handler.obtainMessage();
                        message.what = 3;
                        message.obj = toActionType(stage);
                        message.arg1 = ActionState.ActionTimeout.ordinal();
                        handler.sendMessage(message);
                    }
                } else if (stage == 0) { // 两个动作之间的间隔, 人脸有效且超过间隔时间后开始下一个动作
                    // ++actionIndex runs only when the face is valid and the delay has passed,
                    // because && short-circuits.
                    if (faceType == FaceType.HS_FACE_TYPE_VALID && (now - stageStartTime) > getActionDelay(actionOrdinal)
                            && ++actionIndex < actions.size()) {
                        // The stage becomes the next action's code, and what 2 is posted.
                        // handleMessage ignores arg1 for what 2 and only calls onActionChanged.
                        stage = actions.get(actionIndex).action.ordinal();
                        stageStartTime = System.currentTimeMillis();
                        Message message = handler.obtainMessage();
                        message.what = 2;
                        message.obj = toActionType(stage);
                        message.arg1 = ActionState.ActionWait.ordinal();
                        handler.sendMessage(message);
                    }
                } else { // 活体动作等待状态
                    // The limit counts from the moment this action started and is checked before
                    // status 6. A Nod with an 8000 ms limit that starts at time t times out on any
                    // frame after t+8000, even if that same frame reports completion.
                    if ((now - stageStartTime) > getActionDuration(stage)) { // 活体动作超时
                        Message message = handler.obtainMessage();
                        message.what = 3;
                        message.obj = toActionType(stage);
                        message.arg1 = ActionState.ActionTimeout.ordinal();
                        handler.sendMessage(message);
                    } else if (liveStatus == 6) {    // 活体动作完成
                        Message message = handler.obtainMessage();
                        message.what = 3;
                        message.obj = toActionType(stage);
                        message.arg1 = ActionState.ActionPass.ordinal();
                        handler.sendMessage(message);

                        // Same advance as in the flash branch: the next action pauses in stage 0,
                        // and the last action ends in stage 13.
                        if (actionIndex < actions.size() - 1) {
                            stage = 0;
                            actionOrdinal = actions.get(actionIndex + 1).action.ordinal();
                            stageStartTime = System.currentTimeMillis();
                        }

                        if (actionIndex == actions.size() - 1) {
                            stage = 13;
                            actionOrdinal = 13;
                            stageStartTime = System.currentTimeMillis();
                        }
                    } else if (liveStatus == 4) {   // 活体动作非法
                        Message message = handler.obtainMessage();
                        message.what = 3;
                        message.obj = toActionType(stage);
                        message.arg1 = ActionState.ActionMutex.ordinal();
                        handler.sendMessage(message);
                    }
                }
            }
        }

        /**
         * A null or empty list gives a single Still action with 1000 ms delay and 8000 ms timeout.
         * Configs replace those of an earlier start. Detection starts at guidance stage 12 with
         * actionIndex -1.
         */
        public void setActions(List<ActionConfig> actions) {
            this.actions.clear();
            if (actions == null || actions.size() == 0) {
                ActionConfig actionConfig = new ActionConfig();
                actionConfig.action = LiveAction.Still;
                actionConfig.delay = 1000;
                actionConfig.timeout = 8000;
                this.actions.add(actionConfig);
            } else {
                this.actions.addAll(actions);
            }
            this.stage = 12;
            actionOrdinal = this.actions.get(0).action.ordinal();
            // The guidance timeout in updateAction counts from here, so it includes any time
            // before the first frame arrives.
            stageStartTime = System.currentTimeMillis();
            actionIndex = -1;
        }

        /**
         * The flag is volatile and is read by both pushFrame and run; setting it to false makes
         * both ignore frames while the thread keeps looping.
         */
        public void setDetecting(boolean detecting) {
            this.detecting = detecting;
        }

        /**
         * 向检测线程添加一帧
         *
         * @param frame  视频帧
         * @param width  帧宽度
         * @param height 帧高度
         * @param bpp    一个像素的bit数
         */
        public void pushFrame(byte[] frame, int width, int height, int bpp, int angle, boolean isMirror) {
            // A frame pushed while the previous one is still pending or being detected is dropped,
            // so the frame never changes under the detection thread. Frames pushed while not
            // detecting are ignored.
            if (this.detecting && !this.frameReady) {
                // frameReady is written after the frame data. Because the flag is volatile, the
                // loop that reads it sees the complete frame.
                this.frame.set(frame, width, height, bpp, angle, isMirror);
                this.frameReady = true;
            }
        }

        @Override
        public void run() {
            // Loops until stopThread clears running. A frame is processed only while detecting is
            // on and a frame is ready, and clearing frameReady at the end lets pushFrame accept
            // the next one.
            while (FaceLiveDetector.this.running) {
                if (this.detecting && this.frameReady) {
                    // The buffer holds three bytes per pixel: 640x480 needs 921600 bytes.
                    int rgb_length = this.frame.width * this.frame.height * 3;
                    byte[] rgb = new byte[rgb_length];

                    // Pixel format 0 is converted by ImageUtil.toRgb with the angle and mirror
                    // flag. Any other format is copied as is, with no rotation or mirroring.
                    if (this.frame.pixelFormat == 0) {   // 需要转换为RGB
                        ImageUtil.toRgb(this.frame.data, rgb, this.frame.width, this.frame.height, this.frame.angle, this.frame.mirror);
                    } else {
                        System.arraycopy(this.frame.data, 0, rgb, 0, rgb_length);
                    }
                    // At 90 or 270 degrees, width and height are swapped for detection: a 640x480
                    // frame at 90 is passed as 480 wide and 640 high.
                    if (this.frame.angle == 90 || this.frame.angle == 270) {
                        // The single-frame path runs only when both action mode and flash are off.
                        // Flash alone still goes through detectFrame and the state machine.
                        if (!FaceLiveDetector.this.actionMode && !FaceLiveDetector.this.flashEnabled) {
                            detectSingle(rgb, this.frame.height, this.frame.width);
                        } else {
                            detectFrame(rgb, this.frame.height, this.frame.width);
                        }
                    } else {
                        if (!FaceLiveDetector.this.actionMode && !FaceLiveDetector.this.flashEnabled) {
                            detectSingle(rgb, this.frame.width, this.frame.height);
                        } else {
                            detectFrame(rgb, this.frame.width, this.frame.height);
                        }
                    }
                    // Cleared only after detection and any messages finish, so pushFrame cannot
                    // replace the data while it is being read.
                    this.frameReady = false;
                }
            }
        }

        /**
         * 活体检测（闪光或者连续动作检测）
         *
         * @param rgb    RGB数据 帧
         * @param width  帧宽度
         * @param height 帧高度
         */
        public final void detectFrame(byte[] rgb, int width, int height) {
            THIDFaceLiveResult faceliveResult = new THIDFaceLiveResult();
            LiveResult liveResult = new LiveResult();
            // The current stage tells the library which action to expect. The light-check flag is
            // 1 only from the second action onward (actionIndex > 0) and when lightCheck is set.
            THIDLiveDetectLibrary.INSTANCE.liveDetectFrame(rgb, width, height, this.stage, this.actionIndex > 0 && lightCheck ? 1 : 0, faceliveResult);
            // Face data and the preview bitmap come from the input frame on every call, as in
            // detectSingle.
            liveResult.faceType = toFaceType(faceliveResult.faceInspector.faceType);
            liveResult.faceX = faceliveResult.faceInspector.faceRect.x;
            liveResult.faceY = faceliveResult.faceInspector.faceRect.y;
            liveResult.faceWidth = faceliveResult.faceInspector.faceRect.width;
            liveResult.faceHeight = faceliveResult.faceInspector.faceRect.height;

            liveResult.frameBitmap = toBitmap(rgb, width, height);

            if (faceliveResult.liveStatus == 0) {
                Message message = handler.obtainMessage();
                message.obj = liveResult;
                message.what = 1;
                // Movement is judged only after guidance (actionIndex not -1); a face that moved
                // more than half its width turns a Wait into FaceBad.
                if (this.actionIndex != -1 && hasFaceMoved(faceliveResult.faceInspector.faceRect)) {
                    message.arg1 = LiveStatus.FaceBad.ordinal();
                } else {
                    message.arg1 = LiveStatus.Wait.ordinal();
                }
                handler.sendMessage(message);
            } else if (faceliveResult.liveStatus == 1) {
                // For a final result, the stored image is read from the library's own output
                // buffer, width*height*3 bytes from offset 0, with the library's reported size
                // rather than the input frame.
                Bitmap bitmap = toBitmap(faceliveResult.data.getByteArray(0L, faceliveResult.width * faceliveResult.height * 3),
                        faceliveResult.width, faceliveResult.height);

                // Saved before buildImageData, which reads them from these fields.
                faceRectJson = rectToJson(faceliveResult.faceInspector.faceRect);
                facePointJson = pointsToJson(faceliveResult.faceInspector.facePoint);

                liveResult.liveScore = faceliveResult.liveScore;
                liveResult.imageData = buildImageData(bitmap);
                Message message = handler.obtainMessage();
                message.obj = liveResult;
                message.what = 1;
                message.arg1 = LiveStatus.Live.ordinal();
                handler.sendMessage(message);
            } else if (faceliveResult.liveStatus == 2) {
                Bitmap bitmap = toBitmap(faceliveResult.data.getByteArray(0L, faceliveResult.width * faceliveResult.height * 3),
                        faceliveResult.width, faceliveResult.height);

                faceRectJson = rectToJson(faceliveResult.faceInspector.faceRect);
                facePointJson = pointsToJson(faceliveResult.faceInspector.facePoint);

                liveResult.liveScore = faceliveResult.liveScore;
                liveResult.imageData = buildImageData(bitmap);
                Message message = handler.obtainMessage();
                message.obj = liveResult;
                message.what = 1;
                message.arg1 = LiveStatus.NotLive.ordinal();
                handler.sendMessage(message);
            } else if (faceliveResult.liveStatus == 3) {
                Message message = handler.obtainMessage();
                message.obj = liveResult;
                message.what = 1;
                message.arg1 = LiveStatus.FaceBad.ordinal();
                handler.sendMessage(message);
            } else if (faceliveResult.liveStatus == 5) {
                Message message = handler.obtainMessage();
                message.obj = liveResult;
                message.what = 1;
                message.arg1 = LiveStatus.FlashBad.ordinal();
                handler.sendMessage(message);
            }

            // Runs after the result message for every frame, final results included, so stage
            // changes always follow that frame's messages.
            updateAction(faceliveResult.liveStatus, liveResult.faceType);
        }

        /**
         * 判断人脸位置相对上一帧是否明显移动
         *
         * @param faceRect 当前帧人脸框
         * @return 人脸中心移动距离超过半个人脸宽度时返回true
         */
        public final boolean hasFaceMoved(THIDFaceRect faceRect) {
            // Compares box centres between calls and keeps the current box as the next baseline.
            // Example: last centre (100,100) and a box at x 130, y 90, width 60, height 40 give a
            // centre of (160,110). The shift is about 60.8, which exceeds half the width (30), so
            // the face counts as moved.
            THIDPoint center = toCenterPoint(faceRect);
            THIDPoint lastCenter = toCenterPoint(lastFaceRect);
            double shift = distance(center, lastCenter);
            // The baseline is replaced before the zero check, so the first box seen becomes the
            // reference for the next call.
            lastFaceRect = faceRect;
            // A previous centre at the origin counts as no previous face, so nothing is judged to
            // have moved.
            if (lastCenter.x == 0 && lastCenter.y == 0) {
                return false;
            }
            if (shift > 0.5f * faceRect.width) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 处理线程消息
     *
     * @param msg 线程消息
     * @return 处理结果
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the main looper. The listener is checked on each message because stopDetection
        // clears it, so messages still queued after a stop are dropped.
        if (msg.what == 1) {
            LiveResult result = (LiveResult) msg.obj;
            LiveStatus status = toLiveStatus(msg.arg1);
            if (this.listener != null) {
                this.listener.onLiveResult(result, status);
            }
        } else if (msg.what == 2) {
            LiveAction action = (LiveAction) msg.obj;
            if (this.listener != null) {
                this.listener.onActionChanged(action);
            }
        } else if (msg.what == 3) {
            LiveAction action = (LiveAction) msg.obj;
            ActionState actionState = toActionState(msg.arg1);
            if (this.listener != null) {
                this.listener.onActionState(action, actionState);
            }
        } else if (msg.what == 4) {
            LightColor color = (LightColor) msg.obj;
            if (this.listener != null) {
                this.listener.onLightColor(color);
            }
        }
        // Returning false lets the Handler's own handleMessage also run, as Handler.Callback
        // defines.
        return false;
    }

    /**
     * Turns arg1 back into a status: 1 Live, 2 NotLive, 3 FaceBad, 4 FlashBad, anything else Wait.
     * The senders store LiveStatus.ordinal(), so this only round-trips while those constants keep
     * these positions.
     */
    public final LiveStatus toLiveStatus(int ordinal) {
        if (ordinal == 1) {
            return LiveStatus.Live;
        } else if (ordinal == 2) {
            return LiveStatus.NotLive;
        } else if (ordinal == 3) {
            return LiveStatus.FaceBad;
        } else if (ordinal == 4) {
            return LiveStatus.FlashBad;
        } else {
            return LiveStatus.Wait;
        }
    }

    /**
     * Same reverse mapping for action states: 1 ActionPass, 2 ActionMutex, 3 ActionTimeout,
     * anything else ActionWait.
     */
    public final ActionState toActionState(int ordinal) {
        if (ordinal == 1) {
            return ActionState.ActionPass;
        } else if (ordinal == 2) {
            return ActionState.ActionMutex;
        } else if (ordinal == 3) {
            return ActionState.ActionTimeout;
        } else {
            return ActionState.ActionWait;
        }
    }

    /**
     * running must be true before start, or the loop in run would exit at once. detecting starts
     * false, so frames are ignored until startDetection. The inner class instance is bound to this
     * detector, whose fields it reads.
     */
    public final void startDetectThread() {
        running = true;
        detectThread = this.new DetectThread();
        detectThread.setDetecting(false);
        detectThread.start();
    }

    /**
     * The field is cleared before joining, so feedFrame and startDetection, which check it for
     * null, stop using the thread. join blocks until run sees running false and returns. An
     * interrupt of the calling thread during the join is only logged.
     */
    public final void stopThread() {
        running = false;
        try {
            DetectThread td = detectThread;
            detectThread = null;
            if (td != null) {
                td.interrupt();
                td.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 拷贝HSFaceData
     */
    public final void copyAssets(Context context, String inPath, String outPath) throws IOException, LiveException {
        // Copies one level of files. A file already present under the same name is left as it is
        // and not recopied; a copy that fails is removed, so a later start copies it again. A
        // missing or empty assets directory throws.
        String[] filesName = context.getAssets().list(inPath);
        if (filesName == null || filesName.length <= 0)
            throw new LiveException("can not find assets file");

        File outDir = new File(outPath);
        if (!outDir.exists()) {
            outDir.mkdirs();
        }

        for (String s : filesName) {
            File file = new File(outPath + File.separator + s);
            if (file.exists())
                continue;
            try (InputStream input = context.getAssets().open(inPath + File.separator + s);
                 FileOutputStream output = new FileOutputStream(file)) {
                // Streams each asset in 1 KB chunks until read returns -1 at end of stream.
                byte[] buf = new byte[1024];
                int ch;
                while ((ch = input.read(buf)) != -1)
                    output.write(buf, 0, ch);
                output.flush();
            } catch (IOException e) {
                file.delete();
                throw e;
            }
        }

    }

    public final String generateRandomKey() {
        byte[] key = new byte[16]; // save 16 bytes of random key
        // Fills 16 bytes from the library; ISO-8859-1 maps each byte to one char, so none is lost.
        THIDLiveDetectLibrary.INSTANCE.getRandomKey(key, 16);
        return new String(key, 0, 16, StandardCharsets.ISO_8859_1);
    }

    /**
     * True when every char is below 128: masking with ~0x7f keeps any bit above the low seven. 'é'
     * (0xE9) gives false, and an empty string gives true.
     */
    public final boolean isAscii(String value) {
        boolean isAscii = true;
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int c = chars[i];
            if ((c & ~0x7f) != 0) {
                isAscii = false;
                break;
            }
        }
        return isAscii;
    }

    /**
     * 构造活体检测类
     *
     * @param context  应用上下文
     * @param primeKey 初始化密钥
     * @param licKey   授权密钥
     * @throws LiveException 活体异常
     */
    public FaceLiveDetector(Context context, String primeKey, String licKey) throws LiveException {
        Log.i(TAG, "SDKInfo = android-D20241127-V4.1.1");

        // Models live under the app's internal files directory, in a folder with the same name as
        // the assets folder.
        String model_path = context.getFilesDir().getAbsolutePath() + File.separator + "HSFaceData";
        try {
            // Any failure during the copy, including the LiveException for missing assets, is
            // rethrown as one LiveException with a fixed message.
            copyAssets(context, "HSFaceData", model_path);
        } catch (Exception e) {
            throw new LiveException("copy models failed, please check storage cache");
        }

        // A false result from SecurityCheck.isDeviceSafe() stops construction before the library
        // is configured or initialised.
        if (!SecurityCheck.isDeviceSafe()) {
            throw new LiveException("the device is unsafe");
        }

        // A licence key containing any non-ASCII character throws LiveException(1); a null key
        // passes this check.
        if (licKey != null && !isAscii(licKey)) {
            throw new LiveException(1);
        }

        // 活体检测日志设置
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The debug log path comes from default shared preferences and is passed as null when the
        // key was never set.
        String logPath = sharedPref.getString("HSFaceLiveLogPath", null);
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("debug_log_path", logPath);
        // 发布日期
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("release_date", "20241127");
        // 标记android平台
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("target_platform", "android");

        // The library settings above are applied before init. A nonzero return is thrown as a
        // LiveException carrying that code.
        int ret = THIDLiveDetectLibrary.INSTANCE.liveInit(model_path, primeKey, "HISPLIVE");
        Log.i(TAG, "liveInit = " + ret);
        if (ret != 0) {
            throw new LiveException(ret);
        }

        // 授权密钥不为默认密钥才需要加密
        if (!"HISPLIVE".equals(licKey)) {
            // A null licKey also lands here, leaving licenseKey null, so result images are not
            // encrypted.
            licenseKey = licKey;
        }
        // 生成随机密钥，用于加密活体检测结果图片
        randomKey = generateRandomKey();

        // Posting through a main-looper Handler makes every listener callback run on the main
        // thread. The thread starts last because run posts through this handler.
        handler = new Handler(Looper.getMainLooper(), this);
        startDetectThread();
    }

    /**
     * 停止活体检测
     */
    public void stopDetection() {
        // The listener is cleared first, so queued messages are dropped. The thread stays alive
        // and stops accepting frames, ready for the next startDetection.
        listener = null;
        THIDLiveDetectLibrary.INSTANCE.liveReset();
        if (detectThread != null) {
            detectThread.setDetecting(false);
        }
    }

    /**
     * 释放SDK资源
     */
    public void release() {
        // Order matters: detection stops, the thread is joined so no detection call is still
        // running, and only then is the library destroyed. After this, feedFrame and
        // startDetection find no thread.
        stopDetection();
        stopThread();
        THIDLiveDetectLibrary.INSTANCE.liveDestroy();
    }

    /**
     * 开始活体检测
     *
     * @param actions  动作配置列表, 当检测单帧活体(单目活体)时传null
     * @param listener 活体检测结果回调
     * @throws LiveException 活体检测异常
     */
    public void startDetection(ArrayList<ActionConfig> actions, FaceLiveListener listener) throws LiveException {
        // Null or empty actions turn actionMode off (single-frame liveness). Otherwise the list
        // must contain Still; the scan stops at the first Still.
        actionMode = false;
        // Example: [Nod, Still, Idle] passes because the scan stops at Still, while [Idle, Still]
        // throws on Idle.
        if (actions != null && !actions.isEmpty()) {
            actionMode = true;
            boolean hasStill = false;
            for (int i = 0; i < actions.size(); i++) {
                LiveAction liveAction = actions.get(i).action;
                if (liveAction == LiveAction.Idle) { // SDK不支持此动作
                    throw new LiveException("sdk not support action: " + LiveAction.Idle);
                }
                if (liveAction == LiveAction.Still) {
                    hasStill = true;
                    break;
                }
            }
            if (!hasStill) {
                throw new LiveException("you should set action " + LiveAction.Still);
            }
        }
        // The listener is set before the library reset and the thread setup, so the first messages
        // of the new run reach it.
        this.listener = listener;
        THIDLiveDetectLibrary.INSTANCE.liveReset();
        if (detectThread != null) {
            // A null list here gives the default single Still action. initFlashSequence must
            // follow applyConfig for lightCount. detecting is enabled last so frames are accepted
            // only after the stage, index and colors are reset.
            detectThread.setActions(actions);
            detectThread.initFlashSequence();
            detectThread.setDetecting(true);
        }
    }

    /**
     * 应用检测配置信息
     *
     * @param config 活体检测配置信息
     */
    public void applyConfig(LiveConfig config) {
        // Defaults for fields the config does not override. A null config sends these and leaves
        // flash, lightCheck, lightCount and actionTimeout unchanged.
        int minEyeDist = 80;
        int maxEyeDist = 180;
        int roiLeft = 30;
        int roiRight = 30;
        int roiTop = 30;
        int roiBottom = 30;
        boolean allowWearMask = true;
        boolean allowFaceOcclusion = false;
        boolean allowMouthOpen = true;
        boolean allowManyFace = true;
        boolean allowWearGlasses = true;
        boolean lightGuardHook = false;
        float liveQualityThresh = 0.65000f;
        // Sizes and margins are taken only when positive, and maxEyeDist only when it is larger
        // than config.minEyeDist; for example min 100 with max 90 keeps the max at 180. The
        // threshold is taken as given, and each forbid flag is inverted into an allow value.
        if (config != null) {
            // 最小眼距
            if (config.minEyeDist > 0) {
                minEyeDist = config.minEyeDist;
            }

            // 最大眼距
            if (config.maxEyeDist > config.minEyeDist) {
                maxEyeDist = config.maxEyeDist;
            }

            // 人脸区域左边界
            if (config.roiLeft > 0) {
                roiLeft = config.roiLeft;
            }

            // 人脸区域右边界
            if (config.roiRight > 0) {
                roiRight = config.roiRight;
            }

            // 人脸区域上边界
            if (config.roiTop > 0) {
                roiTop = config.roiTop;
            }

            // 人脸区域下边界
            if (config.roiBottom > 0) {
                roiBottom = config.roiBottom;
            }
            // 是否允许佩戴口罩
            allowWearMask = !config.forbidMask;
            // 是否允许面部遮挡
            allowFaceOcclusion = !config.forbidOcclusion;
            // 是否允许张嘴
            allowMouthOpen = !config.forbidMouthOpen;
            // 是否允许多张脸
            allowManyFace = !config.forbidManyFace;
            // 是否允许佩戴眼镜
            allowWearGlasses = !config.forbidGlasses;
            // Unlike the forbid flags, this value is passed through as it is.
            lightGuardHook = config.lightGuardHook;
            // 活体质量阈值
            liveQualityThresh = config.qualityThresh;
            // 闪光检测
            this.flashEnabled = config.flash;
            // 背景环境光检测
            this.lightCheck = config.lightCheck;
            // 闪光颜色个数
            this.lightCount = config.lightCount;
            // 人脸引导阶段超时时间
            this.actionTimeout = config.actionTimeout;
        }
        // Each setting is sent as a string, with booleans as "1" or "0". The flash, lightCheck,
        // lightCount and actionTimeout values are not sent; they stay on the detector for run,
        // detectFrame, initFlashSequence and updateAction.
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("min_eye_dist", String.valueOf(minEyeDist));
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("max_eye_dist", String.valueOf(maxEyeDist));
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("roi_left", String.valueOf(roiLeft));
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("roi_top", String.valueOf(roiTop));
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("roi_right", String.valueOf(roiRight));
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("roi_bottom", String.valueOf(roiBottom));
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("allow_wear_mask", String.valueOf(allowWearMask ? 1 : 0));
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("allow_many_face", String.valueOf(allowManyFace ? 1 : 0));
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("allow_wear_glasses", String.valueOf(allowWearGlasses ? 1 : 0));
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("allow_mouth_open", String.valueOf(allowMouthOpen ? 1 : 0));
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("allow_face_occlusion", String.valueOf(allowFaceOcclusion ? 1 : 0));
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("light_guard_hook", String.valueOf(lightGuardHook ? 1 : 0));
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("live_quality_thresh", String.valueOf(liveQualityThresh));
        // These two settings are fixed and cannot be changed through LiveConfig.
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("mouth_open_thresh", String.valueOf(0.3000f));
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("live_check_quickly", String.valueOf(1));

    }

    /**
     * 提交一帧视频数据给活体检测引擎
     *
     * @param frame  帧数据
     * @param width  帧宽度
     * @param height 帧高度
     * @param bpp    一个像素的比特数
     * @param angle  旋转角度
     */
    public void feedFrame(byte[] frame, int width, int height, int bpp, int angle, boolean isMirror) {
        // After release, the thread field is null and frames are ignored. Otherwise pushFrame
        // drops any frame that arrives while one is pending or detection is off.
        if (detectThread != null) {
            detectThread.pushFrame(frame, width, height, bpp, angle, isMirror);
        }
    }

    /**
     * 获取SDK版本号
     */
    public static String getSdkVersion() {
        // Matches the number in the sdkVer metadata that buildImageData writes into result images.
        return "4.1.1";
    }
}
