package upload;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a session's media one after another on a background thread and answers once for the
 * whole list: (true, "ok") when every item was accepted, else (false, why) at the first failure.
 * A file item whose file does not exist (an action never reached, a video never recorded) has
 * nothing to send and is passed over.
 */
public class UploadManager {
    public final boolean https;
    public final OkHttpClient client;

    public interface UploadResultCallback {
        void onResult(boolean success, String message);
    }

    public UploadManager(boolean https) {
        this.https = https;
        // certificates and host names are checked with the platform defaults for http and https alike
        client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public void upload(ArrayList<UploadItem> items, UploadResultCallback callback) {
        new Thread(() -> {
            for (UploadItem item : items) {
                String failure = send(item);
                if (failure != null) {
                    callback.onResult(false, failure);
                    return;
                }
            }
            callback.onResult(true, "ok");
        }, "hisp-upload").start();
    }

    /** Null when the item was accepted or had nothing to send, else why it failed. */
    public String send(UploadItem item) {
        RequestBody body;
        if (item.image64 != null) {
            body = RequestBody.create(MediaType.parse("image/jpeg"), Base64.decode(item.image64, Base64.NO_WRAP));
        } else if (item.path != null && new File(item.path).exists()) {
            String mime = "liveVideo".equals(item.type) ? "video/mp4" : "image/jpeg";
            body = RequestBody.create(MediaType.parse(mime), new File(item.path));
        } else {
            return null;
        }
        Request request = new Request.Builder().url(item.url).put(body).build();
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful() ? null : item.type + " upload failed: HTTP " + response.code();
        } catch (IOException | IllegalArgumentException e) {
            return item.type + " upload failed: " + e.getMessage();
        }
    }
}
