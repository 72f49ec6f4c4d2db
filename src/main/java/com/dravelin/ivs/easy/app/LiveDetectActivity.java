/*
 * Runs one face-liveness capture session: it reads the launch settings, drives a LiveDetector
 * through a list of required actions with voice, text, progress-ring and mask feedback, and then
 * reports the outcome. In online mode the outcome becomes a JSON body posted to the push URL after
 * the live photo, action images and video are uploaded, followed by log and video uploads when an
 * upload-log URL is given. In offline mode a result object goes straight to the static offline
 * callback. Each handler that reports checks and sets the finished flag, and while the encoder is
 * recording the chosen result code is held until pause() reports it. The mode must be chosen
 * through setResultCallback or setOfflineCallback before launch, because onCreate reads it.
 */
package com.dravelin.ivs.easy.app;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravelin.ivs.easy.api.OfflineLiveConfig;
import com.dravelin.ivs.easy.api.OfflineLiveResult;
import com.dravelin.ivs.easy.api.OfflineResultCallback;
import com.dravelin.ivs.easy.api.ResultCallback;
import com.dravelin.ivs.easy.view.FaceLayerView;
import com.dravelin.ivs.easy.view.HookAnimationView;
import com.dravelin.ivs.easy.view.RoundProgressBarView;

import detect.DetectorConfig;
import detect.DetectorListener;
import detect.LiveDetector;

import encoder.EncoderControl;

import face.liveness.ActionConfig;
import face.liveness.ActionState;
import face.liveness.FaceType;
import face.liveness.LightColor;
import face.liveness.LiveAction;
import face.liveness.LiveConfig;
import face.liveness.LiveException;
import face.liveness.LiveResult;
import face.liveness.LiveStatus;

import notch.NotchHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import snake.PreviewView;

import upload.UploadItem;
import upload.UploadManager;

import util.ResourceUtil;
import util.ScreenUtil;
import util.VoicePlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the detector's listener (face results, action changes, light colours) and the
 * encoder's control (resume and pause around recording), so detector and recorder events both land
 * here and share the same result fields.
 */
public class LiveDetectActivity extends Activity
  implements DetectorListener, EncoderControl {
  public static final String TAG = LiveDetectActivity.class.getSimpleName();
  /**
   * Preview size asked of the camera; layout scales the preview container by height/width, and the
   * 720x1280 pair gets a smaller top margin.
   */
  public int previewWidth = 480;
  public int previewHeight = 640;
  public VoicePlayer voicePlayer;
  public LiveDetector detector;
  public FaceLayerView maskLayer;
  public ImageView maskRing;
  public RelativeLayout ringContainer;
  public RelativeLayout previewContainer;
  public RoundProgressBarView progressBar;
  public ValueAnimator progressAnimator;
  public HookAnimationView actionSuccessView;
  public RelativeLayout remindContainer;
  public TextView remindText;
  public TextView toastText;
  public float savedBrightness;
  public OkHttpClient httpClient;
  public JSONObject requestBody;
  /**
   * Entries with action and url keys; when non-empty, action images are saved locally and uploaded
   * one per entry.
   */
  public JSONArray portraitUrls;
  public String pushUrl;
  public String logUploadUrl;
  public String token;
  public UploadManager uploader;
  /**
   * Static, so the callbacks and the mode are shared by every instance and outlive a launch; the
   * setters below switch offlineMode, so whichever setter ran last decides the mode.
   */
  public static ResultCallback resultCallback = null;
  public static OfflineResultCallback offlineCallback = null;
  public static boolean offlineMode = false;
  /**
   * Set only when portrait URLs exist; while it is null no action image is saved.
   */
  public String imageDir;
  /**
   * Recording target: the offline config's path, or a new file in the video folder for online
   * sessions; uploadVideo reads it.
   */
  public String videoPath;
  public ArrayList<String> actionNames;
  /**
   * True for any step other than the first, so losing the face during a later step ends the
   * session and is reported as FaceLost instead of FaceNotFound.
   */
  public boolean actionInProgress;
  public boolean showSuccess;
  public boolean showFail;
  /**
   * Live or not-live result held while recording, handed to the matching handler once pause()
   * runs.
   */
  public LiveResult pendingResult;
  /**
   * Set by the first path that ends the session; every reporting handler checks it first, so later
   * results, a pause or the back key do nothing once an outcome is on its way.
   */
  public boolean finished;
  public String videoUploadUrl;
  public String livePortraitUrl;
  public boolean userRejected;
  /**
   * Bits per second for the video encoder; the online path overwrites it from the videoBps key.
   */
  public int videoBitrate = 300000;
  /**
   * Per-step time limit in milliseconds, used for each ActionConfig and as the progress ring's
   * duration.
   */
  public int actionTimeout = 12000;
  public boolean antiCameraHack;
  public boolean actionMutex;
  /**
   * Passed to LiveConfig.qualityThresh; offline mode fixes it at 0.65.
   */
  public float liveScoreThreshold;
  public float flashThreshold;
  /**
   * Only compared with 0: when above it, the live and not-live request bodies carry the photo and
   * face box.
   */
  public float backLiveThreshold;
  public boolean checkBlock;
  public boolean multiFaceQuit;
  public boolean noFaceQuit;
  /**
   * True once the encoder calls resume(); from then on result handlers only record resultCode and
   * pendingResult, and pause() does the reporting.
   */
  public boolean recording;
  /**
   * Outcome code chosen by the detector callbacks, numbered as in getErrorMessage; -1 means none
   * chosen yet.
   */
  public int resultCode = -1;
  public LiveAction currentAction;
  public LiveAction firstAction;
  public LiveAction lastAction;
  /**
   * Latest preview bitmap from the detector, compressed for action images and for failure reports.
   */
  public Bitmap lastFrame;
  /**
   * Last face type seen, which buildRequestBody uses to explain quality failures and timeouts.
   */
  public FaceType lastFaceType;
  /**
   * LiveAction ordinals from parseActionCodes; null or empty means a single Still step.
   */
  public ArrayList<Integer> actionCodes;
  public boolean zoomEnabled;
  /**
   * Slider value passed to detector.setZoom, reapplied in startActions and saved in onPause when
   * zoomEnabled.
   */
  public float zoomLevel;
  public boolean highQuality;

  public NotchHelper notchHelper = NotchHelper.getInstance();
  /**
   * Passed unchanged to LiveConfig.lightCount; only the offline config sets it.
   */
  public int lightCount;
  public String signKey;
  public String uploadLogUrl;
  /**
   * Milliseconds given to LiveConfig.actionTimeout as the overall wait; offline configs supply
   * seconds that are multiplied by 1000.
   */
  public int waitTimeout = 30000;
  public boolean useEnglish;
  public long startTime;
  public d.a_2 loadingDialog;
  public Timer countdownTimer;
  public TextView resultTime;
  public LinearLayout resultLayout;
  public ImageView resultShowIv;
  public TextView resultTitleTv;
  public TextView resultMessageTv;
  public Button resultExitBt;

  /**
   * Static wrappers such as this one let the anonymous callbacks and nested classes below reach
   * instance members through an explicit activity reference.
   */
  public static void uploadVideoFor(LiveDetectActivity activity, String url, String videoId, String dir) {
    activity.uploadVideo(url, videoId, dir);
  }

  public static String getToken(LiveDetectActivity activity) {
    return activity.token;
  }

  public static String buildResultJsonFor(LiveDetectActivity activity, String requestId, String deviceId, String state, String errorMsg, RectF rectF, String image64, long costMs, float score, String videoId, String dir) {
    return activity.buildResultJson(requestId, deviceId, state, errorMsg, rectF, image64, costMs, score, videoId, dir);
  }

  public static void finishWithOfflineError(LiveDetectActivity activity, int code) {
    activity.finishOffline(code);
  }

  public static void uploadLogFor(LiveDetectActivity activity, String url, String json) {
    activity.uploadLog(url, json);
  }

  public static boolean isShowSuccess(LiveDetectActivity activity) {
    return activity.showSuccess;
  }

  public static void finishWithServerResult(LiveDetectActivity activity, int code) {
    activity.submitResult(code);
  }

  public static void quitFromButton(LiveDetectActivity activity) {
    activity.quit();
  }

  public static LiveDetector getDetector(LiveDetectActivity activity) {
    return activity.detector;
  }

  public static float setZoomFor(LiveDetectActivity activity, float zoom) {
    activity.zoomLevel = zoom;
    return activity.zoomLevel;
  }

  public static void stopCountdownFor(LiveDetectActivity activity) {
    activity.stopTimer();
  }

  /**
   * Also forces offline mode, so parseIntent reads an OfflineLiveConfig extra instead of a request
   * body.
   */
  public static void setOfflineCallback(OfflineResultCallback callback) {
    offlineCallback = callback;
    offlineMode = true;
  }

  public static ResultCallback getResultCallback() {
    return resultCallback;
  }

  /**
   * Switches to online mode; an offline callback set earlier stays in place, and quit or onPause
   * would still notify it.
   */
  public static void setResultCallback(ResultCallback callback) {
    resultCallback = callback;
    offlineMode = false;
  }

  /**
   * Each byte is masked with 255 to drop sign extension and padded to two lowercase digits: 10
   * gives "0a" and -1 gives "ff", so n bytes yield 2n characters.
   */
  public static String bytesToHex(byte[] bytes) {
    StringBuilder builder = new StringBuilder();
    int length = bytes.length;
    int i = 0;

    while (i < length) {
      String hex = Integer.toHexString(bytes[i] & 255);
      if (hex.length() == 1) {
        builder.append("0");
      }

      builder.append(hex);
      ++i;
    }

    return builder.toString();
  }

  /**
   * Hashes the UTF-8 bytes into 64 hex characters; if the platform lacks SHA-256 the input comes
   * back unchanged.
   */
  public static String sha256Hex(String text) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(text.getBytes(StandardCharsets.UTF_8));
      return bytesToHex(digest.digest());
    } catch(NoSuchAlgorithmException e) {
      e.printStackTrace();
      return text;
    }
  }

  /**
   * Overwrites the file at path; any exception is printed and swallowed, so callers get no sign
   * that the write failed.
   */
  public static void writeBytesToFile(byte[] data, String path) {
    try {
      FileOutputStream stream = new FileOutputStream(path);
      stream.write(data);
      stream.flush();
      stream.close();
    } catch(Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Records whether the camera permission was refused; buildRequestBody reads it for state 3 to
   * pick UserReject over PoorBrowser.
   */
  public static boolean setUserRejected(LiveDetectActivity activity, boolean rejected) {
    activity.userRejected = rejected;
    return activity.userRejected;
  }

  public static void startActionsFor(LiveDetectActivity activity) {
    activity.startActions();
  }

  public static TextView getResultTimeView(LiveDetectActivity activity) {
    return activity.resultTime;
  }

  public static RoundProgressBarView getProgressBarFor(LiveDetectActivity activity) {
    return activity.progressBar;
  }

  public static void cancelLoadingOnUi(LiveDetectActivity activity) {
    activity.cancelLoading();
  }

  public static void showLoadingFor(LiveDetectActivity activity) {
    activity.showLoading();
  }

  public static void postJsonFor(LiveDetectActivity activity, String url, String json, UploadCallback callback) {
    activity.postJson(url, json, callback);
  }

  public static void showConfirmFor(LiveDetectActivity activity, String message, ConfirmCallback callback) {
    activity.showConfirmDialog(message, callback);
  }

  public static String getTag() {
    return TAG;
  }

  public static boolean isShowFail(LiveDetectActivity activity) {
    return activity.showFail;
  }

  public static boolean isOfflineMode() {
    return offlineMode;
  }

  public static void showResultPageFor(LiveDetectActivity activity, boolean status, boolean isCollected, String message) {
    activity.showResultPage(status, isCollected, message);
  }

  public static String getUploadLogUrl(LiveDetectActivity activity) {
    return activity.uploadLogUrl;
  }

  public static boolean canUploadLog(LiveDetectActivity activity, String url) {
    return activity.isHttpUrl(url);
  }

  public static String readHourStamp(LiveDetectActivity activity) {
    return activity.getHourStamp();
  }

  public static String readDeviceInfo(LiveDetectActivity activity) {
    return activity.getDeviceInfo();
  }

  public static String readTimestamp(LiveDetectActivity activity) {
    return activity.getTimestamp();
  }

  public static String getLogUploadUrlFor(LiveDetectActivity activity) {
    return activity.logUploadUrl;
  }

  /**
   * Finishes a failure from submitResult once media upload is done. If uploading succeeded, the
   * JSON is posted to pushUrl; the reply shows the fail page when showFail is set, otherwise goes
   * straight to the callback before finishing, and a log with the reply's status follows, without
   * face or score. If uploading failed nothing is posted: the callback gets a fixed failure text
   * and a SystemError log carries the uploader's message.
   */
  private void handleSubmitResult(String requestJson, String image64, long costMs, boolean uploaded, String uploadMessage) {
    if(uploaded) {
      postJsonFor(this, this.pushUrl, requestJson, (new UploadCallback() {
        public void onUploaded(boolean success, String status, String message) {
          if(isShowFail(LiveDetectActivity.this)) {
            showResultPageFor(LiveDetectActivity.this, success, false, message);
          } else {
            if(getResultCallback() != null) {
              getResultCallback().onResult(success, message);
            }

            finish();
          }

          // Log and video upload happen only when uploadLog is an http or https URL; both are sent
          // without waiting and run after finish() has been requested.
          if(canUploadLog(LiveDetectActivity.this, getUploadLogUrl(LiveDetectActivity.this))) {
            String dir = readHourStamp(LiveDetectActivity.this);
            // The video id is the SHA-256 hex of device info plus a millisecond timestamp, so each
            // report gets a fresh id shared by the video upload and its log entry.
            String videoId = LiveDetectActivity.sha256Hex(readDeviceInfo(LiveDetectActivity.this)+ readTimestamp(LiveDetectActivity.this));
            LiveDetectActivity.uploadVideoFor(LiveDetectActivity.this, getLogUploadUrlFor(LiveDetectActivity.this), videoId, dir);
            String logJson = LiveDetectActivity.buildResultJsonFor(LiveDetectActivity.this, getToken(LiveDetectActivity.this), readDeviceInfo(LiveDetectActivity.this), status, message, null, image64, costMs, 0.0F, videoId, dir);
            LiveDetectActivity.uploadLogFor(LiveDetectActivity.this, getUploadLogUrl(LiveDetectActivity.this), logJson);
          }

        }
      }));
    } else {
      if(getResultCallback() != null) {
        getResultCallback().onResult(false, "上传失败，请稍后重试");
      }

      finish();
      if(isHttpUrl(this.uploadLogUrl)) {
        String dir = getHourStamp();
        String videoId = sha256Hex(getDeviceInfo() + getTimestamp());
        uploadVideo(this.logUploadUrl, videoId, dir);
        // The log status is SystemError here, and the error field holds the media uploader's
        // message.
        String logJson = buildResultJson(this.token, getDeviceInfo(), "SystemError", uploadMessage, null, image64, costMs, 0.0F, videoId, dir);
        uploadLog(this.uploadLogUrl, logJson);
      }
    }

  }

  /**
   * Same flow as handleSubmitResult, used for the not-live outcome, so the log also carries the
   * face rectangle and live score. Whether the post succeeded or not, the result page appears only
   * when showFail is set; showSuccess is not consulted.
   */
  private void handleSubmitWithFace(String requestJson, RectF face, String image64, long costMs, float score, boolean uploaded, String uploadMessage) {
    if(uploaded) {
      postJsonFor(this, this.pushUrl, requestJson, (new UploadCallback() {
        public void onUploaded(boolean success, String status,
                               String message) {
         if(isShowFail(LiveDetectActivity.this)) {
            showResultPageFor(LiveDetectActivity.this, success, false, message);
          } else {
            if(getResultCallback() != null) {
              getResultCallback().onResult(success, message);
            }

            finish();
          }

          if(canUploadLog(LiveDetectActivity.this, getUploadLogUrl(LiveDetectActivity.this))) {
            String dir = readHourStamp(LiveDetectActivity.this);
            String videoId = LiveDetectActivity.sha256Hex(readDeviceInfo(LiveDetectActivity.this)+ readTimestamp(LiveDetectActivity.this));
            LiveDetectActivity.uploadVideoFor(LiveDetectActivity.this, getLogUploadUrlFor(LiveDetectActivity.this), videoId, dir);
            String logJson = LiveDetectActivity.buildResultJsonFor(LiveDetectActivity.this, getToken(LiveDetectActivity.this), readDeviceInfo(LiveDetectActivity.this), status, message, face, image64, costMs, score, videoId, dir);
            LiveDetectActivity.uploadLogFor(LiveDetectActivity.this, getUploadLogUrl(LiveDetectActivity.this), logJson);
          }

        }
      }));
    } else {
      if(getResultCallback() != null) {
        getResultCallback().onResult(false, "上传失败，请稍后重试");
      }

      finish();
      if(isHttpUrl(this.uploadLogUrl)) {
        String dir = getHourStamp();
        String videoId = sha256Hex(getDeviceInfo() + getTimestamp());
        uploadVideo(this.logUploadUrl, videoId, dir);
        String logJson = buildResultJson(this.token, getDeviceInfo(), "SystemError", uploadMessage, face, image64, costMs, score, videoId, dir);
        uploadLog(this.uploadLogUrl, logJson);
      }
    }

  }

  /**
   * Completes a passed check: a successful post opens the success page when showSuccess is set, a
   * failed one opens the fail page when showFail is set, and otherwise the callback gets the
   * post's success flag and the activity finishes. Media-upload failure and logging follow the
   * same rules as the other two submit handlers.
   */
  private void handleFaceSubmit(String requestJson, RectF face, String image64, long costMs, float score, boolean uploaded, String uploadMessage) {
    if(uploaded) {
      postJsonFor(this, this.pushUrl, requestJson, (new UploadCallback() {
        public void onUploaded(boolean success, String status, String message) {
          if(success) {
            if(isShowSuccess(LiveDetectActivity.this)) {
              showResultPageFor(LiveDetectActivity.this, true, true, message);
            } else {

              if(getResultCallback() != null) {
                getResultCallback().onResult(true, message);
              }

              finish();
            }
          } else if(isShowFail(LiveDetectActivity.this)) {
            showResultPageFor(LiveDetectActivity.this, false, false, message);
          } else {
            if(getResultCallback() != null) {
              getResultCallback().onResult(false, message);
            }

            finish();
          }

          if(canUploadLog(LiveDetectActivity.this, getUploadLogUrl(LiveDetectActivity.this))) {
            String dir = readHourStamp(LiveDetectActivity.this);
            String videoId = LiveDetectActivity.sha256Hex(readDeviceInfo(LiveDetectActivity.this)+ readTimestamp(LiveDetectActivity.this));
            LiveDetectActivity.uploadVideoFor(LiveDetectActivity.this, getLogUploadUrlFor(LiveDetectActivity.this), videoId, dir);
            String logJson = LiveDetectActivity.buildResultJsonFor(LiveDetectActivity.this, getToken(LiveDetectActivity.this), readDeviceInfo(LiveDetectActivity.this), status, message, face, image64, costMs, score, videoId, dir);
            LiveDetectActivity.uploadLogFor(LiveDetectActivity.this, getUploadLogUrl(LiveDetectActivity.this), logJson);
          }

        }
      }));
    } else {
      if(getResultCallback() != null) {
        getResultCallback().onResult(false, "上传失败，请稍后重试");
      }

      finish();
      if(isHttpUrl(this.uploadLogUrl)) {
        String dir = getHourStamp();
        String videoId = sha256Hex(getDeviceInfo() + getTimestamp());
        uploadVideo(this.logUploadUrl, videoId, dir);
        String logJson = buildResultJson(this.token, getDeviceInfo(), "SystemError", uploadMessage, face, image64, costMs, score, videoId, dir);
        uploadLog(this.uploadLogUrl, logJson);
      }
    }

  }

  /**
   * Moves the uploader's result onto the UI thread. On failure the loading indicator is cancelled
   * before the callback runs; on success it stays up, because a post starts next.
   */
  private void notifyUploadResult(UploadManager.UploadResultCallback callback, boolean success, String message) {
    runOnUiThread(new Runnable() {
      public void run() {
        if(success) {
          callback.onResult(true, message);
        } else {
          cancelLoadingOnUi(LiveDetectActivity.this);
          callback.onResult(false, message);
        }
      }
    });
  }

  /**
   * Unlisted colours return opaque white.
   */
  public final int getLightColor(LightColor lightColor) {
    return lightColor == LightColor.LightRed ? Color.parseColor("#F1C40B") : (lightColor == LightColor.LightGreen ? Color.parseColor("#1FB643") : (lightColor == LightColor.LightBlue ? Color.parseColor("#351DBE") : (lightColor == LightColor.LightPurple ? Color.parseColor("#0E0E0E") : Color.WHITE)));
  }

  /**
   * Plays one voice prompt per listed action, with the English clip numbered 20 above the default
   * one; Still and any action not listed play nothing.
   */
  public final void sendActionHint(LiveAction action) {
    if(action == LiveAction.Nod) {
      this.voicePlayer.playHint(this.useEnglish ? 22 : 2);
    } else if(action == LiveAction.Shake) {
      this.voicePlayer.playHint(this.useEnglish ? 23 : 3);
    } else if(action == LiveAction.Blink) {
      this.voicePlayer.playHint(this.useEnglish ? 24 : 4);
    } else if(action == LiveAction.OpenMouth) {
      this.voicePlayer.playHint(this.useEnglish ? 25 : 5);
    } else if(action == LiveAction.LookUp) {
      this.voicePlayer.playHint(this.useEnglish ? 26 : 6);
    } else if(action == LiveAction.LookDown) {
      this.voicePlayer.playHint(this.useEnglish ? 27 : 7);
    } else if(action == LiveAction.LookLeft) {
      this.voicePlayer.playHint(this.useEnglish ? 28 : 8);
    } else if(action == LiveAction.LookRight) {
      this.voicePlayer.playHint(this.useEnglish ? 29 : 9);
    } else if(action == LiveAction.MoveNear) {
      this.voicePlayer.playHint(this.useEnglish ? 30 : 10);
    } else if(action == LiveAction.MoveFar) {
      this.voicePlayer.playHint(this.useEnglish ? 31 : 11);
    }

  }

  /**
   * Posts json to url with a JSON content type and the user-agent from getUserAgent. The call is
   * enqueued, so this returns at once, and the handler is given url, json and callback so it can
   * report later.
   */
  public final void postJson(String url, String json, UploadCallback callback) {
    RequestBody body = RequestBody.create(
            MediaType.parse(
                    "application/json; charset=utf-8"), json);
    Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.post(body);
    builder.addHeader("user-agent", this.getUserAgent());
    Request request = builder.build();
    this.httpClient.newCall(request).enqueue(new UploadResponseHandler(this,
            url, json, callback));
  }

  /**
   * Ends the session at the user's request: stops and releases the detector, voice and animations,
   * then tells each callback that is set that the user quit; both are told when both are non-null.
   */
  public final void quit() {
    if(!this.finished) {
      this.finished = true;
      this.detector.stop();

      this.releaseVoicePlayer();
      this.cancelProgressAnimator();
      this.hideActionSuccess();
      this.releaseDetector();
      if(resultCallback != null) {
        resultCallback.onResult(false, "Quit");
      }

      if(offlineCallback != null) {
        OfflineLiveResult offlineResult = new OfflineLiveResult();
        offlineResult.success = false;
        offlineResult.message = "Quit";
        offlineResult.signImage = null;
        offlineCallback.onResult(offlineResult);
      }

      this.finish();
    }
  }

  /**
   * Releases the player but keeps the reference, so a later ending path calls release on it again.
   */
  public final void releaseVoicePlayer() {
    if(voicePlayer != null) {
      voicePlayer.release();
    }
  }

  /**
   * Nulls the field after release, so repeat calls (onDestroy after an ending path) do nothing and
   * later null checks see the detector gone.
   */
  public final void releaseDetector() {
    if(this.detector != null) {
      this.detector.release();
      this.detector = null;
    }
  }

  /**
   * cancel() leaves the ring where it stopped, unlike stopProgressAnimator, which jumps it to the
   * end.
   */
  public final void cancelProgressAnimator() {
    if(this.progressAnimator != null) {
      this.progressAnimator.cancel();
    }
  }

  /**
   * Writes the JPEG as hisp_action_<name>.jpg under imageDir and appends the name to actionNames,
   * which buildRequestBody sends as the actions list. Null data and Idle or FaceGuide frames are
   * skipped. Callers check imageDir first, and parseIntent creates actionNames together with
   * imageDir, so the list is non-null here.
   */
  public final void saveActionImage(LiveAction action, byte[] jpeg) {
    if(jpeg != null && action != LiveAction.Idle && action != LiveAction.FaceGuide) {
      String name = this.actionName(action);
      String path = this.imageDir + File.separator + "hisp_action_" + name + ".jpg";
      this.actionNames.add(name);
      writeBytesToFile(jpeg, path);
    }

  }

  /**
   * Turns actionCodes into detector steps, each with actionTimeout and a 2000 ms delay. Codes are
   * LiveAction ordinals, so only 0 to 11 pass; 12 or -1 throws, which startActions reports as code
   * 8. With no codes at all, one Still step is used.
   */
  public final ArrayList<ActionConfig> buildActionList() throws LiveException {
    ArrayList<ActionConfig> list = new ArrayList<ActionConfig>();
    if(actionCodes != null && actionCodes.size() > 0) {
      for(int i = 0; i < actionCodes.size(); ++i) {
        int code = actionCodes.get(i);
        if(code < 0 || code >= 12) {
          throw new LiveException("sdk can not parse action: " + code);
        }

        ActionConfig config = new ActionConfig();
        // values()[code] depends on the enum's declaration order lining up with the numbers
        // parseActionCodes produces.
        config.action = LiveAction.values()[code];
        config.timeout = actionTimeout;
        config.delay = 2000;
        list.add(config);
      }
    } else {
      ActionConfig config = new ActionConfig();
      config.action = LiveAction.Still;
      config.timeout = actionTimeout;
      config.delay = 2000;
      list.add(config);
    }

    return list;
  }

  /**
   * Sizes the preview container from the screen and the preview aspect ratio, centres it
   * horizontally and attaches the detector's preview view. Portrait trace: a screen height of 1600
   * gives width 1600/5*3 = 960, height 960*640/480 = 1280 and left margin (1600 - 960)/2 = 320.
   */
  public final void layoutPreview() {
    this.previewContainer = this.findViewById(ResourceUtil.getResId(this, "id", "face_preview_container"));
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.previewContainer.getLayoutParams();
    if(ScreenUtil.isLandscape(this)) {
      layoutParams.height = ScreenUtil.getScreenWidth(this) * 4 / 5;
      layoutParams.width = layoutParams.height * previewWidth / previewHeight;
    } else {
      // Division runs before multiplying, so the width is rounded down to a multiple of 3.
      layoutParams.width = ScreenUtil.getScreenHeight(this) / 5 * 3;
      layoutParams.height = layoutParams.width * previewHeight / previewWidth;
    }
    // A 720x1280 preview gets a tenth of the screen width as top margin and any other size a
    // sixth: a width of 1080 gives 108 or 180.
    if(this.previewWidth == 720 && this.previewHeight == 1280) {
      layoutParams.topMargin = ScreenUtil.getScreenWidth(this) / 10;
    } else {
      layoutParams.topMargin = ScreenUtil.getScreenWidth(this) / 6;
    }

    layoutParams.leftMargin = (ScreenUtil.getScreenHeight(this) - layoutParams.width) / 2;
    this.previewContainer.setLayoutParams(layoutParams);
    // initDetector has to run first; with no detector the container stays empty.
    if(this.detector != null) {
      PreviewView previewView = detector.createPreview(this);
      previewView.showPreview = false;
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      this.previewContainer.addView(previewView, params);
    }

  }

  /**
   * Notch handling is applied only when the helper reports a notch on this device.
   */
  public final void adaptNotch() {
    Log.i(TAG, Build.MODEL + "is not notchScreen device");
    if(this.notchHelper.hasNotch(this)) {
      this.notchHelper.applyNotchMode(this);
    }

  }

  /**
   * The dialog is not cancelable, so the user must choose; each button dismisses it and then
   * reports the choice.
   */
  public final void showConfirmDialog(String message, ConfirmCallback callback) {
    TextView textView = new TextView(this);
    textView.setGravity(Gravity.CENTER);
    textView.setTextColor(Color.BLACK);
    textView.setText(message);
    textView.setPadding(15, 60, 15, 60);
    textView.setTextSize(17.0F);
    LinearLayout llLayout = new LinearLayout(this);
    llLayout.setOrientation(LinearLayout.VERTICAL);
    llLayout.addView(textView);
    AlertDialog.Builder builder = (new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)).setView(llLayout);
    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        callback.onConfirm(false);
      }
    });
    builder.setPositiveButton("重新提交", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        callback.onConfirm(true);
      }
    });

    builder.setCancelable(false).show();
  }

  /**
   * Does nothing if the loading dialog was never created.
   */
  public final void showLoading() {
    if(this.loadingDialog != null) {
      this.loadingDialog.d();
    }

  }

  /**
   * Answers synchronously through the callback; it only checks the current grant and never asks
   * the user.
   */
  public final void checkCameraPermission(PermissionCallback callback) {
    // Before API 23, permissions are granted at install time, so the camera is taken as allowed.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      int granted = this.checkPermission("android.permission.CAMERA", android.os.Process.myPid(), android.os.Process.myUid());
      callback.onResult(granted == PackageManager.PERMISSION_GRANTED);
    } else {
      callback.onResult(true);
    }
  }

  /**
   * Restarts the ring at 0 of 1000 and animates it linearly over actionTimeout, about 83 units a
   * second for 12000 ms. The animator is built once and restarted for each step, so its duration
   * stays the actionTimeout in force at the first call.
   */
  public final void startProgressAnimation() {
    this.progressBar.setProgress(0);
    this.progressBar.setMaxProgress(1000);
    if(this.progressAnimator == null) {
      this.progressAnimator = ValueAnimator.ofInt(0, 1000);
      this.progressAnimator.setDuration(this.actionTimeout);
      this.progressAnimator.setInterpolator(new LinearInterpolator());
      this.progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        public void onAnimationUpdate(ValueAnimator animator) {
          if(LiveDetectActivity.getProgressBarFor(LiveDetectActivity.this) != null) {
            LiveDetectActivity.getProgressBarFor(LiveDetectActivity.this).setProgress((Integer) animator.getAnimatedValue());
          }

        }
      });
    }

    this.progressAnimator.start();
  }

  /**
   * Cancels and drops the timer so no further ticks are scheduled; a tick already posted to the UI
   * thread still runs.
   */
  public final void stopTimer() {
    if(countdownTimer != null) {
      countdownTimer.cancel();
      countdownTimer = null;
    }

  }

  /**
   * Shows the instruction text only while the face is valid and picks a toast for the current
   * problem. A valid face hides the toast above and matches no branch below, yet still restarts
   * the 500 ms window, as does any type not listed.
   */
  public final void updateFaceHint(FaceType faceType) {
    if(faceType == FaceType.HS_FACE_TYPE_VALID) {
      this.remindText.setVisibility(View.VISIBLE);
      this.toastText.setVisibility(View.GONE);
    } else {
      this.remindText.setVisibility(View.GONE);
    }

    // hints are throttled to one change every 500 ms
    if(System.currentTimeMillis() - this.lastHintTime > 500L) {
      if(faceType == FaceType.HS_FACE_TYPE_NULL) {
        this.toastText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "faceNullTextEn" : "faceNullText"));
        this.toastText.setVisibility(View.VISIBLE);
      } else if(faceType == FaceType.HS_FACE_TYPE_MULTI) {
        this.toastText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "faceMultiTextEn" : "faceMultiText"));
        this.toastText.setVisibility(View.VISIBLE);
      } else if(faceType == FaceType.HS_FACE_TYPE_OUTSIDE) {
        this.toastText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "faceOutsideTextEn" : "faceOutsideText"));
        this.toastText.setVisibility(View.VISIBLE);
      } else if(faceType == FaceType.HS_FACE_TYPE_FAR) {
        this.toastText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "faceFarTextEn" : "faceFarText"));
        this.toastText.setVisibility(View.VISIBLE);
      } else if(faceType == FaceType.HS_FACE_TYPE_CLOSE) {
        this.toastText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "faceCloseTextEn" : "faceCloseText"));
        this.toastText.setVisibility(View.VISIBLE);
      } else if(faceType != FaceType.HS_FACE_TYPE_YAW && faceType != FaceType.HS_FACE_TYPE_PITCH && faceType != FaceType.HS_FACE_TYPE_ROLL) {
        if(faceType == FaceType.HS_FACE_TYPE_BLUR) {
          this.toastText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "faceBlurTextEn" : "faceBlurText"));
          this.toastText.setVisibility(View.VISIBLE);
        } else if(faceType == FaceType.HS_FACE_TYPE_MASK) {
          this.toastText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "faceMaskTextEn" : "faceMaskText"));
          this.toastText.setVisibility(View.VISIBLE);
        } else if(faceType == FaceType.HS_FACE_TYPE_LIGHT) {
          this.toastText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "faceLightTextEn" : "faceLightText"));
          this.toastText.setVisibility(View.VISIBLE);
        } else if(faceType == FaceType.HS_FACE_TYPE_OCCLUSION) {
          this.toastText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "faceOcclusionTextEn" : "faceOcclusionText"));
          this.toastText.setVisibility(View.VISIBLE);
        } else if(faceType == FaceType.HS_FACE_TYPE_GLASSES) {
          this.toastText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "faceGlassesTextEn" : "faceGlassesText"));
          this.toastText.setVisibility(View.VISIBLE);
        } else if(faceType == FaceType.HS_FACE_TYPE_MOVING) {
          this.toastText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "faceMovingTextEn" : "faceMovingText"));
          this.toastText.setVisibility(View.VISIBLE);
        } else if(faceType == FaceType.HS_FACE_TYPE_MOUTH_OPEN) {
          this.toastText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "faceMouthOpenTextEn" : "faceMouthOpenText"));
          this.toastText.setVisibility(View.VISIBLE);
        } else if(faceType == FaceType.HS_FACE_TYPE_EYES_CLOSE) {
          this.toastText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "faceEyesCloseTextEn" : "faceEyesCloseText"));
          this.toastText.setVisibility(View.VISIBLE);
        }
      } else {
        this.toastText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "faceYawTextEn" : "faceYawText"));
        this.toastText.setVisibility(View.VISIBLE);
      }

      this.lastHintTime = System.currentTimeMillis();
    }

  }

  /**
   * Builds the log entry for uploadLog: identifiers, status and video reference at the top level,
   * details under responseInfo. The image is added only when non-null, the face only when a
   * rectangle is given and liveScore only above 0, so failure logs with score 0.0 omit it. A
   * JSONException stops filling, and what was added so far is returned.
   */
  public final String buildResultJson(String requestId, String deviceId, String state, String errorMsg, RectF rectF, String image64, long costMs, float score, String videoId, String dir) {
    JSONObject result = new JSONObject();

    try {
      result.put("requestId", requestId);
      result.put("sdkVersion", "3.2.4");
      result.put("captureRequest", "app");
      result.put("version", LiveDetector.getVersion());
      result.put("status", state);
      result.put("videoId", videoId);
      result.put("dir", dir);
      if(image64 != null) {
        result.put("image", image64);
      }

      JSONObject responseInfo = new JSONObject();
      if(rectF != null) {
        responseInfo.put("face", rectToJson(rectF));
      }

      if(score > 0.0F) {
        responseInfo.put("liveScore", score);
      }

      responseInfo.put("error", errorMsg);
      responseInfo.put("costMs", costMs);
      responseInfo.put("deviceId", deviceId);
      responseInfo.put("userAgent", this.getUserAgent());
      responseInfo.put("selectCamera", 0);
      responseInfo.put("requestParam", this.requestBody);
      result.put("responseInfo", responseInfo);
    } catch(JSONException e) {
      e.printStackTrace();
    }

    return result.toString();
  }

  /**
   * Shows the in-page result and counts down before reporting; the exit button reports at once.
   * Either way the callback gets the status and message given here, then the activity finishes. A
   * collected result counts from 3; otherwise it counts from 5 and shows the message.
   */
  public final void showResultPage(final boolean status, boolean isCollected, final String message) {
    this.resultLayout.setVisibility(View.VISIBLE);
    this.resultExitBt.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {

        stopCountdownFor(LiveDetectActivity.this);
        if(getResultCallback() != null) {
          getResultCallback().onResult(status, message);
        }

        finish();
      }
    });
    if(isCollected) {
      this.resultTitleTv.setText("采集成功");
      this.resultShowIv.setImageResource(ResourceUtil.getResId(this, "drawable", "htjc_success_icon"));
      this.resultTime.setText("3");
      // Ticks bring 3, 2, 1 and then 0 about a second apart, so the page closes about 3 seconds
      // after it appears.
      this.startCountdown(3, new CountdownCallback() {
        public void onTick(int remainTime) {
          if(remainTime > 0) {
            getResultTimeView(LiveDetectActivity.this).setText(String.valueOf(remainTime));
          } else {
            stopCountdownFor(LiveDetectActivity.this);
            if(getResultCallback() != null) {
              getResultCallback().onResult(status, message);
            }

            finish();
          }

        }
      });
    } else {
      this.resultTitleTv.setText("采集失败");
      this.resultMessageTv.setText(message);
      this.resultShowIv.setImageResource(ResourceUtil.getResId(this, "drawable", "htjc_fail_icon"));
      this.resultTime.setText("5");
      this.startCountdown(5, new CountdownCallback() {
        public void onTick(int remainTime) {
          if(remainTime > 0) {
            getResultTimeView(LiveDetectActivity.this).setText(String.valueOf(remainTime));
          } else {
            stopCountdownFor(LiveDetectActivity.this);
            if(getResultCallback() != null) {
              getResultCallback().onResult(status, message);
            }

            finish();
          }

        }
      });
    }

  }

  /**
   * Lists what the uploader must send, in order: the live photo when its URL and image exist, one
   * action image per portraitPutOssUrls entry, and the video when a video URL is set. A portrait
   * entry lacking action or url prints the error and is left out.
   */
  public final ArrayList<UploadItem> buildUploadItems(int resultType,
                                                      String signImageBase64) {
    ArrayList<UploadItem> items = new ArrayList<UploadItem>(0);
    UploadItem item;
    if(this.livePortraitUrl != null && this.livePortraitUrl.length() > 0 && signImageBase64 != null) {
      item = new UploadItem();
      item.type = "livePhoto";
      item.url = this.livePortraitUrl;
      item.image64 = signImageBase64;
      items.add(item);
    }

    if(this.portraitUrls != null && this.portraitUrls.length() > 0) {
      for(int i = 0; i < this.portraitUrls.length(); ++i) {
        try {
          JSONObject portrait = this.portraitUrls.getJSONObject(i);
          item = new UploadItem();
          item.type = portrait.getString("action");
          item.url = portrait.getString("url");
          // Built the same way as the path in saveActionImage, so an entry's action must equal the
          // name that method wrote, for example NodHead for a nod, or the item points at a file
          // that was never written.
          item.path = this.imageDir + File.separator + "hisp_action_" + item.type + ".jpg";
          items.add(item);
        } catch(JSONException e) {
          e.printStackTrace();
        }
      }
    }

    if(this.videoUploadUrl != null && this.videoUploadUrl.length() > 0) {
      item = new UploadItem();
      item.type = "liveVideo";
      item.url = this.videoUploadUrl;
      item.path = this.videoPath;
      items.add(item);
    }

    return items;
  }

  /**
   * Runs from onResume: a granted camera starts the actions, a refusal ends the session with code
   * 3 in the current mode.
   */
  public final void requestPermission() {
    this.checkCameraPermission(new PermissionCallback() {
      public void onResult(boolean granted) {
        setUserRejected(LiveDetectActivity.this, !granted);
        if(granted) {
          startActionsFor(LiveDetectActivity.this);
        } else {
          if(isOfflineMode()) {
            finishWithOfflineError(LiveDetectActivity.this, 3);
          } else {
            finishWithServerResult(LiveDetectActivity.this, 3);
          }
        }

      }
    });
  }

  /**
   * Built once in onCreate; showLoading and cancelLoading use it and skip when it is null.
   */
  public final void initLoadingDialog() {
    d.a_2 loading = d.a_2.g(this);
    loading.h(d.a_2.c_2.SPIN_INDETERMINATE);
    loading.i(false);
    loading.f(1);
    this.loadingDialog = loading;
  }

  /**
   * Builds the step list, remembers the first step (onActionChanged uses it to set
   * actionInProgress) and, with more than two steps, the second to last as lastAction, which
   * onActionState gives a different voice clip. A LiveException whose message mentions camera ends
   * with code 3, any other with code 8; the message is toasted as well.
   */
  public final void startActions() {
    if(this.detector != null) {
      try {
        ArrayList<ActionConfig> actions = this.buildActionList();
        this.firstAction = actions.get(0).action;
        if(actions.size() > 2) {
          this.lastAction = actions.get(actions.size() - 2).action;
        }

        this.detector.start(actions, this);
        if(this.zoomEnabled) {
          this.detector.setZoom(this.zoomLevel);
        }
      } catch(LiveException e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        if(e.getMessage() != null && e.getMessage().contains("camera")) {
          if(offlineMode) {
            finishOffline(3);
          } else {
            submitResult(3);
          }
        } else if(offlineMode) {
          finishOffline(8);
        } else {
          submitResult(8);
        }
      }
    }

  }

  /**
   * Builds the body posted to pushUrl: token, device id, SDK version and, when action images were
   * saved, their names; then result and message chosen by state, using the codes of
   * getErrorMessage. States 5, 4 and 10 derive the result from lastFaceType, and a state not
   * listed, such as 9, adds no result at all.
   */
  public final String buildRequestBody(String deviceId, String token, RectF rectF, String image64, int state) throws JSONException {
    JSONObject body = new JSONObject();
    body.put("token", token);
    body.put("device_id", deviceId);
    body.put("version", LiveDetector.getVersion());
    if(this.actionNames != null && this.actionNames.size() > 0) {
      body.put("actions", new JSONArray(this.actionNames));
    }

    if(state == 0) {
      body.put("result", "Ok");
      if(this.backLiveThreshold > 0.0F) {
        body.put("photo", image64);
        // rectToJson reads the rectangle, so these states need a non-null one; submitResult passes
        // null but is never given state 0 or 1.
        body.put("face", rectToJson(rectF));
      }
    } else if(state == 1) {
      body.put("result", "ForeLiveFail");
      body.put("message", "前端静默活体算法未通过");
      if(this.backLiveThreshold > 0.0F) {
        body.put("photo", image64);
        body.put("face", rectToJson(rectF));
      }
    } else if(state == 2) {
      body.put("result", "SdkInitError");
      body.put("message", "sdk初始化失败，请检查资源或设备运行环境");
    } else if(state == 5) {
      // Quality failures (code 5) are split by the last face type seen: none, several, or anything
      // else.
      if(this.lastFaceType == FaceType.HS_FACE_TYPE_NULL) {
        body.put("result", "FaceLost");
        body.put("message", "动作中检测不到人脸");
      } else if(this.lastFaceType == FaceType.HS_FACE_TYPE_MULTI) {
        body.put("result", "FaceLost");
        body.put("message", "动作中检测到多人脸");
      } else {
        body.put("result", "BadQuality");
        body.put("message", "人脸检测异常失败");
      }
    } else if(state == 6) {
      body.put("result", "ActionFail");
      body.put("message", "动作与指令不匹配，请注意动作的速度和幅度");
    } else if(state == 7) {
      body.put("result", "CameraHacked");
      body.put("message", "闪光检测失败，请贴近屏幕并在较暗的环境下采集");
    } else if(state == 3) {
      if(this.userRejected) {
        body.put("result", "UserReject");
        body.put("message", "您未授权摄像头使用权限");
      } else {
        body.put("result", "PoorBrowser");
        body.put("message", "打开摄像头失败");
      }
    } else if(state == 8) {
      body.put("result", "SdkInitError");
      body.put("message", "sdk参数配置异常");
    } else if(state == 4 || state == 10) {
      // Timeouts look at why the face was last unusable: a missing or repeated face counts as
      // FaceLost during a later step and FaceNotFound before it, a valid face means the step was
      // not done in time, and each quality problem gets its own hint. A type not listed here, such
      // as mask or glasses, leaves result unset.
      if(this.lastFaceType == FaceType.HS_FACE_TYPE_NULL) {
        if(this.actionInProgress) {
          body.put("result", "FaceLost");
          body.put("message", "动作中检测不到人脸");
        } else {
          body.put("result", "FaceNotFound");
          body.put("message", "未检测到人脸");
        }
      } else if(this.lastFaceType == FaceType.HS_FACE_TYPE_MULTI) {
        if(this.actionInProgress) {
          body.put("result", "FaceLost");
          body.put("message", "动作中检测到多人脸");
        } else {
          body.put("result", "FaceNotFound");
          body.put("message", "持续检测到多个人脸");
        }
      } else if(this.lastFaceType == FaceType.HS_FACE_TYPE_VALID) {
        body.put("result", "ActionTimeout");
        body.put("message", "未在等待时间内采集到正确动作");
      } else if(this.lastFaceType == FaceType.HS_FACE_TYPE_FAR) {
        body.put("result", "BadQuality");
        body.put("message", "采集时图像质量不佳，请靠近屏幕");
      } else if(this.lastFaceType == FaceType.HS_FACE_TYPE_CLOSE) {
        body.put("result", "BadQuality");
        body.put("message", "采集时图像质量不佳，请远离屏幕");
      } else if(this.lastFaceType == FaceType.HS_FACE_TYPE_LIGHT) {
        body.put("result", "BadQuality");
        body.put("message", "环境光线比较差，请到光线适中地方");
      } else if(this.lastFaceType == FaceType.HS_FACE_TYPE_OCCLUSION) {
        body.put("result", "BadQuality");
        body.put("message", "采集时图像质量不佳，请确保脸部清晰无遮挡");
      } else if(this.lastFaceType == FaceType.HS_FACE_TYPE_YAW) {
        body.put("result", "BadQuality");
        body.put("message", "采集时图像质量不佳，请摆正人脸姿态");
      } else if(this.lastFaceType == FaceType.HS_FACE_TYPE_PITCH) {
        body.put("result", "BadQuality");
        body.put("message", "采集时图像质量不佳，请摆正人脸姿态");
      } else if(this.lastFaceType == FaceType.HS_FACE_TYPE_ROLL) {
        body.put("result", "BadQuality");
        body.put("message", "采集时图像质量不佳，请摆正人脸姿态");
      } else if(this.lastFaceType == FaceType.HS_FACE_TYPE_MOUTH_OPEN) {
        body.put("result", "BadQuality");
        body.put("message", "采集时图像质量不佳，请合上嘴巴");
      } else if(this.lastFaceType == FaceType.HS_FACE_TYPE_EYES_CLOSE) {
        body.put("result", "BadQuality");
        body.put("message", "采集时图像质量不佳，请睁大眼睛");
      } else if(this.lastFaceType == FaceType.HS_FACE_TYPE_OUTSIDE) {
        body.put("result", "BadQuality");
        body.put("message", "采集时图像质量不佳，请保持人脸居中");
      } else if(this.lastFaceType == FaceType.HS_FACE_TYPE_MOVING) {
        body.put("result", "BadQuality");
        body.put("message", "采集时图像质量不佳，请保持静止");
      } else if(this.lastFaceType == FaceType.HS_FACE_TYPE_BLUR) {
        body.put("result", "BadQuality");
        body.put("message", "采集时图像质量不佳，请保持画面清晰");
      }
    }

    return body.toString();
  }

  /**
   * Shows the tick view and starts its 1000 ms animation; does nothing if the view was not found.
   */
  public final void showActionSuccess() {
    if(this.actionSuccessView != null) {
      this.actionSuccessView.setVisibility(View.VISIBLE);
      this.actionSuccessView.startTickAnim(1000);
    }

  }

  /**
   * Float edges are truncated toward zero: left 10.7 and width 100.9 become x 10 and width 100.
   */
  public final JSONObject rectToJson(RectF rect) {
    JSONObject json = new JSONObject();

    try {
      json.put("x", (int) rect.left);
      json.put("y", (int) rect.top);
      json.put("width", (int) rect.width());
      json.put("height", (int) rect.height());
    } catch(JSONException e) {
      e.printStackTrace();
    }

    return json;
  }

  /**
   * Shares the count through a one-element array so the task can decrement it; the first tick
   * fires immediately and then every 1000 ms.
   */
  public final void startCountdown(int count, CountdownCallback callback) {
    final int[] counter = new int[] { count };
    this.countdownTimer = new Timer();
    this.countdownTimer.schedule(new LiveDetectActivity.CountdownTask(this, counter, callback), 0L, 1000L);
  }

  /**
   * Returns null for null or empty input; NO_WRAP keeps the Base64 on a single line.
   */
  public final String toBase64(byte[] image) {
    String base64 = null;
    if(image != null && image.length > 0) {
      base64 = Base64.encodeToString(image, Base64.NO_WRAP);
    }

    return base64;
  }

  /**
   * Hides the tick and clears any view animation on it.
   */
  public final void hideActionSuccess() {
    if(this.actionSuccessView != null) {
      this.actionSuccessView.setVisibility(View.GONE);
      this.actionSuccessView.clearAnimation();
    }

  }

  public final void cancelLoading() {
    if(this.loadingDialog != null) {
      this.loadingDialog.j();
    }

  }

  /**
   * Maps an action to the name used in image file names and the actions list. MoveNear and MoveFar
   * both give DistanceControl, the one name parseActionCodes accepts for them, and Still gives
   * LookFront.
   */
  public final String actionName(LiveAction action) {
    return action == LiveAction.Still ? "LookFront" : (action == LiveAction.Nod ? "NodHead" : (action == LiveAction.Shake ? "ShakeHead" : (action == LiveAction.Blink ? "BlinkEye" : (action == LiveAction.OpenMouth ? "OpenMouth" : (action == LiveAction.LookUp ? "LookUp" : (action == LiveAction.LookDown ? "LookDown" : (action == LiveAction.LookLeft ? "LookLeft" : (action == LiveAction.LookRight ? "LookRight" : (action == LiveAction.MoveNear ? "DistanceControl" : (action == LiveAction.MoveFar ? "DistanceControl" : (action == LiveAction.FaceGuide ? "FaceGuide" : "Idle")))))))))));
  }

  /**
   * Updates the instruction text for the new step. Still picks the light-detection text when
   * antiCameraHack is on and starts no progress ring; every other listed action also restarts the
   * ring. Actions not listed leave the text as it was.
   */
  public final void updateActionHint(LiveAction action) {
    this.hideActionSuccess();
    if(action == LiveAction.Still) {
        if (this.antiCameraHack) {
            this.remindText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "lightDetectTextEn" : "lightDetectText"));

        } else {
            this.remindText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "liveDetectTextEn" : "liveDetectText"));

        }

        this.remindText.setVisibility(View.VISIBLE);
    }


    if(action == LiveAction.Nod) {
      this.remindText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "nodHeadTextEn" : "nodHeadText"));
      this.remindText.setVisibility(View.VISIBLE);
      this.startProgressAnimation();
    }

    if(action == LiveAction.Shake) {
      this.remindText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "shakeHeadTextEn" : "shakeHeadText"));
      this.remindText.setVisibility(View.VISIBLE);
      this.startProgressAnimation();
    }

    if(action == LiveAction.Blink) {
      this.remindText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "blinkEyeTextEn" : "blinkEyeText"));
      this.remindText.setVisibility(View.VISIBLE);
      this.startProgressAnimation();
    }

    if(action == LiveAction.OpenMouth) {
      this.remindText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "openMouthTextEn" : "openMouthText"));
      this.remindText.setVisibility(View.VISIBLE);
      this.startProgressAnimation();
    }

    if(action == LiveAction.LookUp) {
      this.remindText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "lookUpTextEn" : "lookUpText"));
      this.remindText.setVisibility(View.VISIBLE);
      this.startProgressAnimation();
    }

    if(action == LiveAction.LookDown) {
      this.remindText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "lookDownTextEn" : "lookDownText"));
      this.remindText.setVisibility(View.VISIBLE);
      this.startProgressAnimation();
    }

    if(action == LiveAction.LookLeft) {
      this.remindText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "lookLeftTextEn" : "lookLeftText"));
      this.remindText.setVisibility(View.VISIBLE);
      this.startProgressAnimation();
    }

    if(action == LiveAction.LookRight) {
      this.remindText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "lookRightTextEn" : "lookRightText"));
      this.remindText.setVisibility(View.VISIBLE);
      this.startProgressAnimation();
    }

    if(action == LiveAction.MoveNear) {
      this.remindText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "moveNearTextEn" : "moveNearText"));
      this.remindText.setVisibility(View.VISIBLE);
      this.startProgressAnimation();
    }

    if(action == LiveAction.MoveFar) {
      this.remindText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "moveFarTextEn" : "moveFarText"));
      this.remindText.setVisibility(View.VISIBLE);
      this.startProgressAnimation();
    }

  }

  /**
   * Online handling of a passed check. After releasing the detector and showing the loading
   * indicator, it measures time since onResume, turns the face box into a rectangle, encodes the
   * result image and builds a state-0 request, then uploads media and hands the outcome to
   * handleFaceSubmit. A JSONException leaves the activity finished with nothing reported.
   */
  public final void handleLiveSuccess(LiveResult faceResult) {
    if(!this.finished) {
      this.finished = true;
      this.cancelProgressAnimator();
      this.hideActionSuccess();
      this.releaseVoicePlayer();
      this.releaseDetector();

      try {
        this.showLoading();
        long costMs = System.currentTimeMillis() - this.startTime;
        float score = faceResult.liveScore;
        // The result gives origin and size, while RectF takes edges: faceX 100 with width 200
        // gives left 100 and right 300.
        RectF face = new RectF(faceResult.faceX, faceResult.faceY, faceResult.faceX + faceResult.faceWidth, faceResult.faceY + faceResult.faceHeight);
        String image64 = this.toBase64(faceResult.imageData);
        String requestJson = this.buildRequestBody(this.getDeviceInfo(), this.token, face, image64, 0);
        ArrayList<UploadItem> uploadItems = this.buildUploadItems(0, image64);

        this.uploadMedia(uploadItems, (success, message) -> {
          this.handleFaceSubmit(requestJson, face, image64, costMs, score, success, message);
        });

      } catch(JSONException e) {
        e.printStackTrace();
      }

    }
  }

  /**
   * end() jumps the ring straight to 1000, so a passed step shows a full ring.
   */
  public final void stopProgressAnimator() {
    if(this.progressAnimator != null) {
      this.progressAnimator.end();
    }
  }

  /**
   * Offline success: the callback gets the result image as signImage with success true, then the
   * activity finishes; nothing is uploaded.
   */
  public final void completeOfflineLive(LiveResult faceResult) {
    if(!this.finished) {
      this.finished = true;
      this.cancelProgressAnimator();
      this.hideActionSuccess();
      this.releaseVoicePlayer();
      this.releaseDetector();
      if(offlineCallback != null) {
        OfflineLiveResult offlineResult = new OfflineLiveResult();
        offlineResult.success = true;
        offlineResult.message = "采集成功";
        offlineResult.signImage = faceResult.imageData;
        offlineCallback.onResult(offlineResult);
      }

      this.finish();
    }

  }

  /**
   * Format app_android/<release>/<model>/<Android id>; it is the request's device_id and, hashed
   * with a timestamp, the source of each video id.
   */
  public final String getDeviceInfo() {
    return "app_android/" + Build.VERSION.RELEASE + "/" + Build.MODEL  + "/" + this.getAndroidId();
  }

  /**
   * Recomputes the preview container and every overlay placed around the face frame with the same
   * formulas as layoutPreview and initViews, so onConfigurationChanged can redo the layout without
   * attaching a second preview view.
   */
  public final void layoutOverlay() {
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.previewContainer.getLayoutParams();
    if(ScreenUtil.isLandscape(this)) {
      params.height = ScreenUtil.getScreenWidth(this) * 4 / 5;
      params.width = params.height * previewWidth / previewHeight;
    } else {
      params.width = ScreenUtil.getScreenHeight(this) / 5 * 3;
      params.height = params.width * previewHeight / previewWidth;
    }
    if(previewWidth == 720 && previewHeight == 1280) {
      params.topMargin = ScreenUtil.getScreenWidth(this) / 10;
    } else {
      params.topMargin = ScreenUtil.getScreenWidth(this) / 6;
    }

    params.leftMargin = (ScreenUtil.getScreenHeight(this) - params.width) / 2;
    this.previewContainer.setLayoutParams(params);
    // square face frame centred in the preview; smaller in landscape
    int faceSize = params.width;
    int faceLeft = params.leftMargin;
    int faceTop = params.topMargin + (params.height - faceSize) / 2;
    // Landscape trace: a preview width of 480 gives faceSize 360, and faceLeft moves (480 - 360)/2
    // = 60 right of the preview's left edge.
    if(ScreenUtil.isLandscape(this)) {
      faceSize = params.width * 3 / 4;
      faceLeft = (params.width - faceSize) / 2 + params.leftMargin;
      faceTop = params.topMargin + (params.height - faceSize) / 2;
    }

    this.maskLayer.drawHollowRect(new RectF(faceLeft, faceTop, faceLeft + faceSize, faceTop + faceSize));
    // The ring is 20 percent larger than the face frame and centred on it: faceSize 600 gives
    // ringSize 720, leftMargin faceLeft - 60 and topMargin faceTop - 60.
    RelativeLayout.LayoutParams ringParams = (RelativeLayout.LayoutParams) this.maskRing.getLayoutParams();
    ringParams.leftMargin = faceLeft - faceSize / 10;
    int ringSize = faceSize / 5 + faceSize;
    ringParams.width = ringSize;
    ringParams.height = ringSize;
    ringParams.topMargin = faceTop - (ringSize - faceSize) / 2;
    this.maskRing.setLayoutParams(ringParams);
    RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) this.ringContainer.getLayoutParams();
    // The container reaches one pixel past the frame on each side, so 600 becomes 602.
    containerParams.topMargin = faceTop - 1;
    containerParams.leftMargin = faceLeft - 1;
    containerParams.width = faceSize + 2;
    containerParams.height = containerParams.width;
    this.ringContainer.setLayoutParams(containerParams);
    RelativeLayout.LayoutParams remindParams = (RelativeLayout.LayoutParams) this.remindContainer.getLayoutParams();
    // The reminder area is 1.5 frames wide and starts a third of a frame above it: with 600 it is
    // 900 wide, 150 left of the frame and 200 above it.
    remindParams.topMargin = faceTop - faceSize / 3;
    remindParams.width = faceSize / 2 + faceSize;
    remindParams.leftMargin = faceLeft - faceSize / 4;
    this.remindContainer.setLayoutParams(remindParams);
  }

  /**
   * Called for every detector result. It refreshes the hint, stores the face type and frame for
   * later reports, and may end the session: losing the face or seeing several faces during a later
   * step when the matching quit flag is set, a bad face or flash status, or a final live or
   * not-live verdict. Each ending stops the detector and sets resultCode; while recording,
   * reporting waits for pause().
   */
  @Override
  public void onLiveResult(LiveResult result, LiveStatus status) {
    this.updateFaceHint(result.faceType);
    this.lastFaceType = result.faceType;
    this.lastFrame = result.frameBitmap;
    // Before the first step changes, a missing or repeated face only updates the hint.
    if(actionInProgress) {
      if(lastFaceType == FaceType.HS_FACE_TYPE_NULL && noFaceQuit) {
        if(detector!=null)
            detector.stop();
        // The status checks below may also fire for this same result; the finished flag turns the
        // second report into a no-op.
        resultCode = 5;
        if(!recording) {
          if(offlineMode) {
            finishOffline(5);
          } else {
            submitResult(5);
          }
        }
      } else if(lastFaceType == FaceType.HS_FACE_TYPE_MULTI && multiFaceQuit) {
        if(detector!=null)
            detector.stop();
        resultCode = 5;
        if(!recording) {
          if(offlineMode) {
            finishOffline(5);
          } else {
            submitResult(5);
          }
        }
      }
    }

    if(status == LiveStatus.FaceBad) {
      if(this.detector!=null)
        this.detector.stop();
      this.resultCode = 5;
      if(!this.recording) {
        if(offlineMode) {
          this.finishOffline(5);
        } else {
          this.submitResult(5);
        }
      }
    } else if(status == LiveStatus.FlashBad) {
      if(detector!=null)
        this.detector.stop();
      this.resultCode = 7;
      if(!this.recording) {
        if(offlineMode) {
          finishOffline(7);
        } else {
          submitResult(7);
        }
      }
    } else if(status == LiveStatus.Live) {
      if(detector!=null)
         this.detector.stop();
      this.resultCode = 0;
      if(!this.recording) {
        if(offlineMode) {
          completeOfflineLive(result);
        } else {
          this.handleLiveSuccess(result);
        }
      } else {
        // Kept for pause(), which passes it to the success or not-live handler once recording
        // stops.
        this.pendingResult = result;
      }
    } else if(status == LiveStatus.NotLive) {
      if(detector!=null)
         this.detector.stop();
      this.resultCode = 1;
      if(!this.recording) {
        if(offlineMode) {
          this.completeOfflineNotLive(result);
        } else {
          handleNotLive(result);
        }
      } else {
        this.pendingResult = result;
      }
    }

  }

  /**
   * Returns the app-specific photo folder, passing an existing one to cleanDir and a missing one
   * to ensureDir; requireNonNull throws when getExternalFilesDir returns null, as it does without
   * usable external storage.
   */
  public final String createPhotoDir() {
    String path = Objects.requireNonNull(this.getExternalFilesDir("HispLivePhotoFolder")).getPath();
    File file = new File(path);
    if(file.exists()) {
      ResourceUtil.cleanDir(path, false);
    } else {
      ResourceUtil.ensureDir(path);
    }

    return path;
  }

  /**
   * Sends a log entry without waiting; failures are only logged and the response is closed to free
   * the connection. Unlike postJson it adds no user-agent header.
   */
  public final void uploadLog(String url, String json) {
    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
    Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.post(body);
    Request request = builder.build();
    httpClient.newCall(request).enqueue(new Callback() {

      public void onFailure(Call call, IOException e) {
        Log.i(LiveDetectActivity.getTag(), "log upload fail " + e.getMessage());
      }

      public void onResponse(Call call, Response response) {
        if(response.isSuccessful()) {
          Log.i(LiveDetectActivity.getTag(), "log upload ok");
        }

        response.close();
      }
    });
  }

  /**
   * Hour-resolution stamp in the pattern year-month-day-hour, used as the dir field of both the
   * video upload and its log entry.
   */
  public final String getHourStamp() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH", Locale.getDefault());
    return format.format(new Date());
  }

  /**
   * notifyUploadResult moves the result onto the UI thread before the caller's handler runs.
   */
  public final void uploadMedia(ArrayList<UploadItem> list, UploadManager.UploadResultCallback callback) {

      uploader.upload(list, (success, message) -> notifyUploadResult(callback, success, message));

  }

  /**
   * Tints the mask background with the colour from getLightColor; ignored while the mask view is
   * absent.
   */
  @Override
  public void onLightColor(LightColor lightColor) {
    if(maskLayer!=null){
      maskLayer.updateBgColor(getLightColor(lightColor));
    }
  }

  /**
   * Sends the recorded video as multipart form data with videoId and dir fields and the file as
   * video/mp4; the outcome is only logged.
   */
  public final void uploadVideo(String url, String videoId, String dir) {

    final File videoFile = new File(videoPath);
    MultipartBody.Builder builder = new MultipartBody.Builder();
    builder.setType(MultipartBody.FORM);
    builder.addFormDataPart("videoId", videoId);
    builder.addFormDataPart("dir", dir);
    RequestBody fileBody = RequestBody.create(MediaType.parse(
            "video/mp4"), videoFile);
    builder.addFormDataPart("file", videoFile.getName(), fileBody);
    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    requestBuilder.post(builder.build());
    Request request = requestBuilder.build();
    httpClient.newCall(request).enqueue(new Callback() {

      public void onFailure(Call call, IOException e) {
        Log.i(LiveDetectActivity.getTag(), "video upload fail: " + e.getMessage());
      }

      public void onResponse(Call call,
                             Response response) {
        if(response.isSuccessful()) {
          Log.i(LiveDetectActivity.getTag(), "video upload ok");
        }

        response.close();
      }
    });
  }

  /**
   * Plays and shows the hint for the next step and sets actionInProgress for every step except the
   * first, which later decides whether face loss ends the session and whether it is FaceLost or
   * FaceNotFound.
   */
  @Override
  public void onActionChanged(LiveAction nextAction) {
    this.sendActionHint(nextAction);
    this.updateActionHint(nextAction);
    this.actionInProgress = nextAction != this.firstAction;
    this.currentAction = nextAction;
  }

  /**
   * Handles the outcome of one step. A pass gives visual and voice feedback and saves an image; a
   * timeout (code 4, or 10 while guiding the face) or a mutex failure (code 6) stops the detector
   * and ends the session, deferred to pause() while recording.
   */
  @Override
  public void onActionState(LiveAction action, ActionState state) {
    if(state == ActionState.ActionPass) {
      // Still never starts a progress ring, so its pass skips the ring, tick and text changes.
      if(action != LiveAction.Still) {
        stopProgressAnimator();
        showActionSuccess();
        remindText.setText("");
      }

      // The step recorded as lastAction gets a different voice clip from other passed steps.
      if(lastAction != null && action == lastAction) {
        voicePlayer.playHint(useEnglish ? 33 : 13);
      } else if(action != LiveAction.Still) {
        voicePlayer.playHint(useEnglish ? 32 : 12);
      }

      if(imageDir != null) {
        // Saves the latest preview frame as a quality-80 JPEG; a null frame means no file.
        saveActionImage(action, compressBitmap(lastFrame, 80));
      }
    } else if(state == ActionState.ActionTimeout) {
      if(detector != null) {
        detector.stop();
      }

      // a timeout while guiding the face in is a wait timeout (10), otherwise a detect timeout (4)
      if(action == LiveAction.FaceGuide) {
        resultCode = 10;
      } else {
        resultCode = 4;
      }

      if(!recording) {
        if(offlineMode) {
          if(action == LiveAction.FaceGuide) {
            finishOffline(10);
          } else {
            finishOffline(4);
          }
        } else if(action == LiveAction.FaceGuide) {
          submitResult(10);
        } else {
          submitResult(4);
        }
      }
    } else if(state == ActionState.ActionMutex) {
      if(detector != null) {
        detector.stop();
      }

      resultCode = 6;
      if(!recording) {
        if(offlineMode) {
          finishOffline(6);
        } else {
          submitResult(6);
        }
      }
    }
  }

  public final String getTimestamp() {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
    return format.format(new Date());
  }

  public final boolean isHttpUrl(String url) {
    return url != null && url.length() != 0 && (url.startsWith("http://") || url.startsWith("https://"));
  }

  /**
   * Encoder callback at recording start; from here on results are held until pause().
   */
  @Override
  public void resume() {
    this.recording = true;
    Log.i(TAG, "onRecorderStart");
  }

  @SuppressLint({"HardwareIds"})
  public final String getAndroidId() {
    return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  /**
   * Encoder callback when recording finishes, and the point where held results are reported: codes
   * 0 and 1 go with pendingResult to the live or not-live handler, any other code to the failure
   * handler of the current mode.
   */
  @Override
  public void pause() {
    Log.i(TAG, "onRecorderFinish");
    if(this.resultCode == 0) {
      if(offlineMode) {
        completeOfflineLive(pendingResult);
      } else {
        handleLiveSuccess(pendingResult);
      }
    } else if(resultCode == 1) {
      if(offlineMode) {
        completeOfflineNotLive(pendingResult);
      } else {
        handleNotLive(pendingResult);
      }
    } else if(offlineMode) {
      finishOffline(resultCode);
    } else {
      submitResult(resultCode);
    }

  }

  /**
   * Same prefix as getDeviceInfo without the Android id; sent as the user-agent and stored in
   * logs.
   */
  public final String getUserAgent() {
    return "app_android/" + Build.VERSION.RELEASE + "/" + Build.MODEL;
  }

  /**
   * Returns null for a null bitmap or when compression throws, so callers must accept a missing
   * image.
   */
  public final byte[] compressBitmap(Bitmap bitmap, int quality) {
    if(bitmap == null) {
      return null;
    } else {
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        byte[] data = baos.toByteArray();
        baos.close();
        return data;
      } catch(Exception e) {
        e.printStackTrace();
        return null;
      }
    }
  }

  /**
   * Same folder handling as createPhotoDir, for the video folder, including the exception when
   * external storage is unavailable.
   */
  public final String getVideoDir() {
    String path = Objects.requireNonNull(this.getExternalFilesDir("HispLiveVideoFolder")).getPath();
    File file = new File(path);
    if(file.exists()) {
      ResourceUtil.cleanDir(path, false);
    } else {
      ResourceUtil.ensureDir(path);
    }

    return path;
  }

  /**
   * Created in onCreate; each ending path calls releaseVoicePlayer on it.
   */
  public final void initVoicePlayer() {
    voicePlayer = new VoicePlayer(this);
    voicePlayer.setVolume(0.8F);
  }

  /**
   * Creates the detector and applies LiveConfig from the parsed settings. Camera "0" is used when
   * zoomEnabled, otherwise "1". Offline mode records only if the config gave a video path and
   * passes signKey; online mode always records to a new file named by the current milliseconds. A
   * LiveException toasts and ends with code 2, leaving detector null so the config step is
   * skipped.
   */
  public final void initDetector() {
    try {
      DetectorConfig config = new DetectorConfig();
      config.cameraId = zoomEnabled ? "0" : "1";
      config.previewHeight = previewHeight;
      config.previewWidth = previewWidth;
      if(offlineMode) {
        if(videoPath != null) {
          config.videoPath = videoPath;
          config.videoBitrate = videoBitrate;
        }

        detector = new LiveDetector(this, "dravelin_lic_for_hisp", signKey, config);
      } else {
        videoPath = this.getVideoDir() + File.separator + System.currentTimeMillis() + ".mp4";
        config.videoPath = videoPath;
        config.videoBitrate = videoBitrate;
        detector = new LiveDetector(this, "dravelin_lic_for_hisp", "HISPLIVE", config);
      }

      detector.setListener(this);
    } catch(LiveException e) {
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
      if(offlineMode) {
        finishOffline(2);
      } else {
        submitResult(2);
      }
    }

    if(detector != null) {
      LiveConfig liveConfig = new LiveConfig();
      // High quality requires the eyes to be 120 to 280 apart instead of 80 to 180.
      liveConfig.minEyeDist = highQuality ? 120 : 80;
      liveConfig.maxEyeDist = highQuality ? 280 : 180;
      liveConfig.debugLog = false;
      liveConfig.qualityCheck = true;
      liveConfig.poseCheck = true;
      liveConfig.saveFrames = false;
      liveConfig.forbidOcclusion = checkBlock;
      liveConfig.actionMutex = actionMutex;
      liveConfig.lightGuardHook = antiCameraHack;
      liveConfig.qualityThresh = liveScoreThreshold;
      // Flash checking needs both antiCameraHack and a positive flashThreshold; offline mode sets
      // the threshold to 0, so it is off there.
      liveConfig.flash = antiCameraHack && flashThreshold > 0.0F;
      liveConfig.lightCount = lightCount;
      // The overall wait limit goes here, while each step's own limit comes from actionTimeout in
      // buildActionList.
      liveConfig.actionTimeout = waitTimeout;
      liveConfig.roiLeft = 30;
      liveConfig.roiRight = 30;
      liveConfig.roiTop = 30;
      liveConfig.roiBottom = 30;
      detector.setConfig(liveConfig);

    }

  }

  /**
   * Built once; later calls keep the existing client. Connect, read and write timeouts are 60
   * seconds each.
   */
  public final void initHttpClient(boolean ssl) {
    if(this.httpClient == null) {
      // certificates and host names are checked with the platform defaults for http and https alike
      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      builder.connectTimeout(60000L, TimeUnit.MILLISECONDS);
      builder.readTimeout(60000L, TimeUnit.MILLISECONDS);
      builder.writeTimeout(60000L, TimeUnit.MILLISECONDS);
      this.httpClient = builder.build();
    }
  }

  /**
   * Inflates the layout and places every overlay around the face frame derived from the preview
   * container. layoutPreview runs first so its params are final; the zoom slider and the optional
   * custom view stack below the ring, each starting where the one above ends.
   */
  public final void initViews() {
    setContentView(ResourceUtil.getResId(this, "layout", "activity_livedetectv2"));
    adaptNotch();
    layoutPreview();
    this.previewContainer = this.findViewById(ResourceUtil.getResId(this, "id", "face_preview_container"));
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.previewContainer.getLayoutParams();
    this.maskLayer = this.findViewById(ResourceUtil.getResId(this, "id", "face_mask_layer"));
    int faceSize = layoutParams.width;
    int faceLeft = layoutParams.leftMargin;
    // The portrait face frame is a square as wide as the preview, centred vertically: a 960x1280
    // preview with top margin 120 gives faceTop = 120 + (1280 - 960)/2 = 280.
    int faceTop = layoutParams.topMargin + (layoutParams.height - faceSize) / 2;
    if(ScreenUtil.isLandscape(this)) {
      faceSize = layoutParams.width * 3 / 4;
      faceLeft = (layoutParams.width - faceSize) / 2 + layoutParams.leftMargin;
      faceTop = layoutParams.topMargin + (layoutParams.height - faceSize) / 2;
    }

    this.maskLayer.drawHollowRect(new RectF(faceLeft, faceTop, faceLeft + faceSize, faceTop + faceSize));
    this.maskRing = this.findViewById(ResourceUtil.getResId(this, "id", "face_mask_ring"));
    RelativeLayout.LayoutParams ringParams = (RelativeLayout.LayoutParams) this.maskRing.getLayoutParams();
    ringParams.leftMargin = faceLeft - faceSize / 10;
    int ringSize = faceSize / 5 + faceSize;
    ringParams.width = ringSize;
    ringParams.height = ringSize;
    ringParams.topMargin = faceTop - (ringSize - faceSize) / 2;
    this.maskRing.setLayoutParams(ringParams);
    this.ringContainer = this.findViewById(ResourceUtil.getResId(this, "id", "face_ring_rl"));
    RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) this.ringContainer.getLayoutParams();
    containerParams.topMargin = faceTop - 1;
    containerParams.leftMargin = faceLeft - 1;
    containerParams.width = faceSize + 2;
    containerParams.height = containerParams.width;
    this.ringContainer.setLayoutParams(containerParams);
    this.progressBar = this.findViewById(ResourceUtil.getResId(this, "id", "face_progress_bar"));
    this.actionSuccessView = this.findViewById(ResourceUtil.getResId(this, "id", "face_action_success"));
    this.remindContainer = this.findViewById(ResourceUtil.getResId(this, "id", "face_remind_container"));
    RelativeLayout.LayoutParams remindParams = (RelativeLayout.LayoutParams) this.remindContainer.getLayoutParams();
    remindParams.topMargin = faceTop - faceSize / 3;
    remindParams.width = faceSize / 2 + faceSize;
    remindParams.leftMargin = faceLeft - faceSize / 4;
    this.remindContainer.setLayoutParams(remindParams);
    this.remindText = this.findViewById(ResourceUtil.getResId(this, "id", "face_remind_text"));
    this.remindText.setText(ResourceUtil.getResId(this, "string", this.useEnglish ? "facePrepareTextEn" : "facePrepareText"));
    this.remindText.setTextColor(this.getResources().getColor(ResourceUtil.getResId(this, "color", "remindTextColor")));
    this.toastText = this.findViewById(ResourceUtil.getResId(this, "id", "face_toast_text"));
    this.toastText.setTextColor(this.getResources().getColor(ResourceUtil.getResId(this, "color", "toastTextColor")));
    Button quitButton = this.findViewById(ResourceUtil.getResId(this, "id", "face_quit_button"));
    quitButton.setContentDescription(this.useEnglish ? "return" : "返回");
    quitButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        quitFromButton(LiveDetectActivity.this);
      }
    });
    int contentBottom = ringParams.topMargin + ringParams.height;
    if(this.zoomEnabled) {
      LinearLayout sliderLayout = this.findViewById(ResourceUtil.getResId(this, "id", "face_slider_ll"));
      sliderLayout.setVisibility(View.VISIBLE);
      RelativeLayout.LayoutParams sliderParams = (RelativeLayout.LayoutParams) sliderLayout.getLayoutParams();
      sliderParams.topMargin = contentBottom + ringParams.height / 5;
      sliderLayout.setLayoutParams(sliderParams);
      SeekBar slider = this.findViewById(ResourceUtil.getResId(this, "id", "face_camera_slider"));
      // The stored zoom is raised to at least 8: a saved 5 becomes 8, a saved 12 stays 12.
      this.zoomLevel = Math.max(PreferenceManager.getDefaultSharedPreferences(this).getFloat("hs_camera_back_zoom_key", 0.0F), 8.0F);
      slider.setProgress((int) this.zoomLevel);
      slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        // Each slider move updates the detector at once and keeps zoomLevel in step for onPause to
        // save and startActions to reapply.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if(getDetector(LiveDetectActivity.this)!=null)
          getDetector(LiveDetectActivity.this).setZoom(progress);

          setZoomFor(LiveDetectActivity.this, progress);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      contentBottom = sliderParams.topMargin + sliderParams.height;
    }

    // The custom layout is optional; if it cannot be inflated the exception is logged and the
    // screen works without it.
    try {
      RelativeLayout customContainer = this.findViewById(ResourceUtil.getResId(this, "id", "face_custom_container"));
      View customView = LayoutInflater.from(this).inflate(ResourceUtil.getResId(this, "layout", "sdk_user_custom_view"), null);
      RelativeLayout.LayoutParams customParams = (RelativeLayout.LayoutParams) customContainer.getLayoutParams();
      customParams.topMargin = contentBottom;
      customContainer.setLayoutParams(customParams);
      customContainer.addView(customView);
    } catch(Exception e) {
      Log.i(TAG, "sdk not find sdk_user_custom_view.xml");
    }

    this.resultLayout = this.findViewById(ResourceUtil.getResId(this, "id", "face_result_container"));
    this.resultShowIv = this.findViewById(ResourceUtil.getResId(this, "id", "face_result_showIv"));
    this.resultTitleTv = this.findViewById(ResourceUtil.getResId(this, "id", "face_result_titleTv"));
    this.resultMessageTv = this.findViewById(ResourceUtil.getResId(this, "id", "face_result_messageTv"));
    this.resultTime = this.findViewById(ResourceUtil.getResId(this, "id", "face_result_timeTv"));
    this.resultExitBt = this.findViewById(ResourceUtil.getResId(this, "id", "face_result_exitBtn"));
  }

  /**
   * quit() reports and finishes first; the superclass then handles the key too.
   */
  @Override
  public void onBackPressed() {
    this.quit();
    super.onBackPressed();
  }

  /**
   * Redoes the layout for the new screen size; the preview view added earlier stays in place.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Log.i(TAG, "newConfig.screenHeightDp:" + newConfig.screenHeightDp + ", newConfig.screenWidthDp:" + newConfig.screenWidthDp);
    Log.i(TAG, "screenHeight:" + ScreenUtil.getScreenHeight(this) + ", screenWidth:" + ScreenUtil.getScreenWidth(this));
    this.layoutOverlay();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The title has to be removed before initViews calls setContentView.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Read before onResume raises brightness to 0.8, so onPause can put back the level that was
    // set.
    this.savedBrightness = ScreenUtil.getBrightness(this);
    // parseIntent must precede initDetector, which reads the mode, thresholds and video settings,
    // and initDetector must precede initViews, which attaches the detector's preview.
    this.parseIntent();
    this.initDetector();
    this.initViews();
    this.initVoicePlayer();
    this.initLoadingDialog();
  }

  /**
   * releaseDetector does nothing if an ending path already released it.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    this.releaseDetector();
    System.gc();
  }

  /**
   * Always restores brightness and saves the zoom level. A pause before any result was sent ends
   * the session like quit(), but the callbacks are told "Break".
   */
  @Override
  public void onPause() {
    super.onPause();
    ScreenUtil.setBrightness(this, this.savedBrightness);
    if(this.zoomEnabled) {
      PreferenceManager.getDefaultSharedPreferences(this).edit().putFloat("hs_camera_back_zoom_key", this.zoomLevel).apply();
    }

    if(!this.finished) {
      this.finished = true;
      this.detector.stop();
      this.releaseVoicePlayer();
      this.cancelProgressAnimator();
      this.hideActionSuccess();
      this.releaseDetector();
      if(resultCallback != null) {
        resultCallback.onResult(false, "Break");
      }

      if(offlineCallback != null) {
        OfflineLiveResult offlineResult = new OfflineLiveResult();
        offlineResult.success = false;
        offlineResult.message = "Break";
        offlineResult.signImage = null;
        offlineCallback.onResult(offlineResult);
      }

      this.finish();
    }

  }

  /**
   * Each resume raises brightness, restarts the cost clock and checks the camera permission, which
   * starts the actions when granted.
   */
  @Override
  public void onResume() {
    super.onResume();
    ScreenUtil.setBrightness(this, 0.8F);
    this.startTime = System.currentTimeMillis();
    this.requestPermission();
  }

  /**
   * Online report for every failure code. It encodes the last preview frame, saving it as the
   * current step's image when images are collected, builds a request without photo or face,
   * uploads media and passes the outcome to handleSubmitResult.
   */
  public final void submitResult(int resultType) {
    if(this.finished) return;
      this.finished = true;
      this.cancelProgressAnimator();
      this.hideActionSuccess();
      this.releaseVoicePlayer();
      this.releaseDetector();

      try {
        showLoading();
        // startTime is set in onResume; a failure before that, such as in initDetector during
        // onCreate, reports a cost of 0.
        long costMs = startTime > 0L ? System.currentTimeMillis() - startTime : 0L;

        byte[] jpeg = compressBitmap(this.lastFrame, 80);
        if(imageDir != null) {
          saveActionImage(currentAction, jpeg);
        }

        String image64 = toBase64(jpeg);
        String requestJson = buildRequestBody(getDeviceInfo(), this.token, null, null, resultType);
        ArrayList<UploadItem> uploadItems = this.buildUploadItems(resultType, image64);

        this.uploadMedia(uploadItems, (success, message) -> {
          this.handleSubmitResult(requestJson, image64, costMs, success, message);
        });

      } catch(JSONException e) {
        e.printStackTrace();
      }

    }


  /**
   * Offline report for failure codes: the callback gets success false and the text from
   * getErrorMessage, then the activity finishes.
   */
  public final void finishOffline(int code) {
    if(!this.finished) {
      this.finished = true;
      this.cancelProgressAnimator();
      this.hideActionSuccess();
      this.releaseVoicePlayer();
      this.releaseDetector();
      if(offlineCallback != null) {
        OfflineLiveResult offlineResult = new OfflineLiveResult();
        offlineResult.success = false;
        offlineResult.message = getErrorMessage(code);
        offlineResult.signImage = null;
        offlineCallback.onResult(offlineResult);
      }

      this.finish();
    }

  }

  /**
   * Online handling of a not-live verdict: the same steps as handleLiveSuccess with state 1,
   * ending in handleSubmitWithFace.
   */
  public final void handleNotLive(LiveResult faceResult) {
    if(!this.finished) {
      this.finished = true;
      this.cancelProgressAnimator();
      this.hideActionSuccess();
      this.releaseVoicePlayer();
      this.releaseDetector();

      try {
        this.showLoading();
        long costMs = System.currentTimeMillis() - this.startTime;
        float score = faceResult.liveScore;
        RectF face = new RectF(faceResult.faceX, faceResult.faceY, faceResult.faceX + faceResult.faceWidth, faceResult.faceY + faceResult.faceHeight);
        String image64 = this.toBase64(faceResult.imageData);
        String requestJson = this.buildRequestBody(this.getDeviceInfo(), this.token, face, image64, 1);
        ArrayList<UploadItem> uploadItems = this.buildUploadItems(1, image64);
        this.uploadMedia(uploadItems, (success, msg) -> this.handleSubmitWithFace(requestJson, face, image64, costMs, score, success, msg));
      } catch(JSONException e) {
        e.printStackTrace();
      }

    }

  }

  /**
   * Offline handling of a not-live verdict; nothing is uploaded and the callback gets the result
   * image as signImage.
   */
  public final void completeOfflineNotLive(LiveResult faceResult) {
    if(!this.finished) {
      this.finished = true;
      this.cancelProgressAnimator();
      this.hideActionSuccess();
      this.releaseVoicePlayer();
      this.releaseDetector();
      if(offlineCallback != null) {
        OfflineLiveResult offlineResult = new OfflineLiveResult();
        offlineResult.success = true;
        offlineResult.message = "采集成功";
        offlineResult.signImage = faceResult.imageData;
        offlineCallback.onResult(offlineResult);
      }

      this.finish();
    }

  }

  // maps action names to LiveAction ordinals; LookFront is always included
  public final ArrayList<Integer> parseActionCodes(JSONArray actions) throws JSONException {
    ArrayList<Integer> codes = new ArrayList<Integer>(0);


    // Names match exactly and case-sensitively; unknown names are skipped, and repeated names give
    // repeated steps in the given order.
    for(int i = 0; i < actions.length(); ++i) {
      String name = actions.getString(i);
      if(name.equals("LookFront")) {
        codes.add(1);
      } else if(name.equals("LookLeft")) {
        codes.add(8);
      } else if(name.equals("LookRight")) {
        codes.add(9);
      } else if(name.equals("LookUp")) {
        codes.add(6);
      } else if(name.equals("LookDown")) {
        codes.add(7);
      } else if(name.equals("OpenMouth")) {
        codes.add(5);
      } else if(name.equals("BlinkEye")) {
        codes.add(4);
      } else if(name.equals("ShakeHead")) {
        codes.add(3);
      } else if(name.equals("NodHead")) {
        codes.add(2);
      } else if(name.equals("DistanceControl")) {
        // randomly MoveNear (10) or MoveFar (11)
        int code = new Random().nextInt(10) % 2 + 10;
        codes.add(code);
      }
    }

    if(!codes.contains(1)) {
      codes.add(1);
    }

    return codes;
  }

  /**
   * Reads the launch settings for the current mode. Offline mode fixes the quit, block and mutex
   * flags, a 0.65 quality threshold and no flash, then applies the OfflineLiveConfig extra if
   * present. Online mode parses the requestBody extra; every key is required, and the first
   * missing one throws, leaving it and every later setting at its default.
   */
  public final void parseIntent() {
    Intent intent = this.getIntent();
    if(offlineMode) {
      this.noFaceQuit = true;
      this.multiFaceQuit = true;
      this.checkBlock = true;
      this.actionMutex = true;
      this.liveScoreThreshold = 0.65F;
      this.flashThreshold = 0.0F;
      OfflineLiveConfig liveConfig = (OfflineLiveConfig) intent.getSerializableExtra("liveConfig");
      if(liveConfig != null) {
        this.antiCameraHack = liveConfig.openLightLive;
        this.useEnglish = liveConfig.useEnglish;
        this.signKey = liveConfig.signKey;
        this.videoPath = liveConfig.videoPath;
        this.lightCount = liveConfig.lightCount;

        try {
          JSONArray actionList = new JSONArray(liveConfig.actionList);
          this.actionCodes = this.parseActionCodes(actionList);
        } catch(JSONException e) {
          e.printStackTrace();
        }

        // Offline timeouts are in seconds: 5 becomes 5000 ms, while 2 or 40 fall back to 12000.
        if(liveConfig.actionTimeout >= 3 && liveConfig.actionTimeout <= 30) {
          this.actionTimeout = liveConfig.actionTimeout * 1000;
        } else {
          this.actionTimeout = 12000;
        }

        // A negative wait falls back to 30 seconds; 0 stays 0 ms.
        if(liveConfig.waitTimeout < 0) {
          this.waitTimeout = 30000;
        } else {
          this.waitTimeout = liveConfig.waitTimeout * 1000;
        }
      }
    } else {
      try {
        this.pushUrl = intent.getStringExtra("pushURL");
        String body = intent.getStringExtra("requestBody");
        this.requestBody = new JSONObject(body);
        this.token = this.requestBody.getString("token");
        this.antiCameraHack = this.requestBody.getBoolean("antiCameraHack");
        this.actionMutex = this.requestBody.getBoolean("actionMutex");
        this.showSuccess = this.requestBody.getJSONObject("ui").getBoolean("showSuccess");
        this.showFail = this.requestBody.getJSONObject("ui").getBoolean("showFail");
        this.liveScoreThreshold = (float) this.requestBody.getDouble("liveScoreThresh");
        this.backLiveThreshold = (float) this.requestBody.getDouble("backLiveThresh");
        this.flashThreshold = (float) this.requestBody.getDouble("flashThresh");
        this.requestBody.getDouble("mouthThresh");
        this.actionTimeout = this.requestBody.getInt("timeout");
        this.videoBitrate = this.requestBody.getInt("videoBps");
        this.multiFaceQuit = this.requestBody.getBoolean("enableMultiFaceDetectedQuit");
        this.noFaceQuit = this.requestBody.getBoolean("enableNoneFaceDetectedQuit");
        this.checkBlock = this.requestBody.getBoolean("checkBlock");
        JSONArray actions = this.requestBody.getJSONArray("actions");
        this.actionCodes = this.parseActionCodes(actions);
        this.uploadLogUrl = this.requestBody.getString("uploadLog");
        this.livePortraitUrl = this.requestBody.getString("livePortraitPutUrl");
        this.videoUploadUrl = this.requestBody.getString("videoPutOssUrl");
        this.portraitUrls = this.requestBody.getJSONArray("portraitPutOssUrls");
      } catch(JSONException e) {
        e.printStackTrace();
      }
      this.logUploadUrl = "https://log.example/api/logs/upload";
      // The uploader is created even when parsing stopped early; with no live portrait URL the
      // flag passed is false.
      this.uploader = new UploadManager(this.livePortraitUrl != null && this.livePortraitUrl.startsWith("https"));
      // Action images are kept only when there are portrait URLs to send them to; otherwise
      // imageDir stays null and no frame is saved.
      if(this.portraitUrls != null && this.portraitUrls.length() > 0) {
        this.imageDir = this.createPhotoDir();
        this.actionNames = new ArrayList<String>(0);
      }

      this.initHttpClient(this.pushUrl.startsWith("https"));
    }

  }

  /**
   * Text for result codes 0 to 10 as set by the handlers; any other code, including -1, gives an
   * empty string.
   */
  public final String getErrorMessage(int code) {

    if (code == 0) {
      return (useEnglish) ? "live detect pass" : "活体检测通过";
    }else if (code == 1) {
      return (useEnglish) ? "live detect fail" : "活体检测未通过";
    }else if (code == 2) {
      return (useEnglish) ? "live init fail" : "SDK初始化失败";
    }else if (code == 3) {
      return (useEnglish) ? "open camera fail" : "摄像头打开失败";
    }else if (code == 4) {
      return (useEnglish) ? "detect timeout fail" : "检测超时失败";
    }else if (code == 5) {
      return (useEnglish) ? "face detect error" : "人脸检测异常失败";
    }else if (code == 6) {
      return (useEnglish) ? "action is incorrect" : "动作不规范失败";
    }else if (code == 7) {
      return (useEnglish) ? "flash detect fail" : "闪光检测异常失败";
    }else if (code == 8) {
      return (useEnglish) ? "config parameter error" : "参数设置错误失败";
    }else if (code == 9) {
      return (useEnglish) ? "interrupt while detect" : "检测中断退出";
    }else if (code ==10) {
      return (useEnglish) ? "wait timeout fail" : "等待超时失败";
    }else{
      return "";
    }

  }

  /**
   * Time of the last toast change, read by the 500 ms throttle in updateFaceHint.
   */
  public long lastHintTime = 0L;

  /**
   * Timer task behind startCountdown. It holds the activity weakly so a pending timer does not
   * keep it alive, cancels itself once the activity is gone, and runs each tick on the UI thread.
   */
  private static class CountdownTask extends TimerTask {
    private WeakReference<LiveDetectActivity> detectRef;
    private int[] count;
    private CountdownCallback callback;

    public CountdownTask(LiveDetectActivity activity, int[] counter, CountdownCallback callback) {
      this.detectRef = new WeakReference<LiveDetectActivity>(activity);
      this.count = counter;
      this.callback = callback;
    }

    public void run() {
      LiveDetectActivity activity = this.detectRef.get();
      if(activity == null){
        this.cancel();
      } else {
        activity.runOnUiThread(new Runnable() {
          public void run() {
            // The callback gets the value before the decrement, so a count of 3 delivers 3, 2, 1
            // and then 0.
            int previous = count[0];
            count[0] -= 1;
            callback.onTick(previous);
          }
        });
      }
    }
  }

  /**
   * Answer from showConfirmDialog: true for the resubmit button, false for cancel.
   */
  public interface ConfirmCallback {
    void onConfirm(boolean confirmed);
  }

  /**
   * Result of checkCameraPermission: true when the camera may be used.
   */
  public interface PermissionCallback {
    void onResult(boolean granted);
  }

  /**
   * Response handler that reports a JSON post on the UI thread and keeps the url, body and
   * callback so a timed-out post can be sent again. The activity is held weakly; once it is gone,
   * nothing is reported.
   */
  private static class PostJsonCallback implements Callback {
    private String url;
    private String body;
    private UploadCallback callback;
    private WeakReference<LiveDetectActivity> weakReference;

    public PostJsonCallback(LiveDetectActivity activity, String url, String body, UploadCallback callback) {
      this.weakReference = new WeakReference<LiveDetectActivity>(activity);
      this.url = url;
      this.body = body;
      this.callback = callback;
    }

    public void onFailure(Call call, IOException ioe) {
      LiveDetectActivity activity = this.weakReference.get();
      if(activity != null) {
        activity.runOnUiThread(new Runnable() {
          public void run() {
            cancelLoadingOnUi(activity);
            // Only a socket timeout offers a retry: confirming posts the same body again,
            // declining reports a timeout failure. Other IO errors fail at once with the exception
            // text.
            if(ioe instanceof SocketTimeoutException) {
              showConfirmFor(activity, "提交结果超时，是否重新提交？", new ConfirmCallback() {
                public void onConfirm(boolean confirmed) {
                  if(confirmed) {
                    postJsonFor(activity, url, body, callback);
                  } else {
                    callback.onUploaded(false, "fail", "提交超时");
                  }
                }
              });
            } else {
              callback.onUploaded(false, "fail", "网络错误:" + ioe.getMessage());
            }

          }
        });
      }
    }

    public void onResponse(Call call, Response response) {
      // Success is read before the response is closed; any 2xx code counts, and anything else
      // reports a server-error message.
      final boolean success = response.isSuccessful();
      response.close();
      LiveDetectActivity activity = this.weakReference.get();
      if(activity != null) {
        activity.runOnUiThread(new Runnable() {
          public void run() {
            cancelLoadingOnUi(activity);
            callback.onUploaded(success, success ? "ok" : "fail", success ? "ok" : "服务器内部错误");
          }
        });
      }
    }
  }

  /**
   * Outcome of a JSON post: success flag, status "ok" or "fail" as PostJsonCallback reports it,
   * and a display message.
   */
  public interface UploadCallback {
    void onUploaded(boolean success, String status, String message);
  }

  /**
   * Countdown tick carrying the value before it was decremented; 0 means time is up.
   */
  public interface CountdownCallback {
    void onTick(int remainTime);
  }

}
