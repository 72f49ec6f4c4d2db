/*
 * Fetches a liveness-check configuration from a web page and starts LiveDetectActivity with it, or
 * starts the same activity offline with a config the caller passes in. In the online path,
 * startLive calls getLiveParam, which GETs the URL and runs parseHtml on the page to pull out an
 * embedded JSON object. The answer arrives through a LiveConfigCallback on OkHttp's callback
 * thread. startLive then registers the caller's ResultCallback with the activity and launches it
 * with the JSON and a derived upload URL. The isLiveStarted flag on the single instance keeps a
 * second start from running while one is pending.
 */
package com.dravelin.ivs.easy.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dravelin.ivs.easy.app.LiveDetectActivity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import version.VersionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class hispLiveManager {
    /**
     * While true, both start methods return at once. startLive clears it only when the config
     * request answers, so a call made in the meantime is dropped and its callback never fires.
     */
    private boolean isLiveStarted = false;
    private static hispLiveManager self = null;

    /**
     * Receives the parsed config, or null when the URL is rejected, the request fails, the status
     * is not 2xx, or the page holds no parsable JSON.
     */
    public interface LiveConfigCallback {
        void onResult(JSONObject liveConfig);
    }

    private hispLiveManager() {

    }

    /**
     * The first null check avoids taking the lock once the instance exists. The second check,
     * inside the lock, stops two threads that both saw null from each creating an instance.
     */
    public static hispLiveManager getInstance() {
        if (self == null) {
            synchronized (hispLiveManager.class) {
                if (self == null) {
                    self = new hispLiveManager();
                }
            }
        }
        return self;
    }

    /**
     * An invalid URL answers null at once on the calling thread. Any other answer comes later, on
     * OkHttp's callback thread.
     */
    private void getLiveParam(String serviceUri, final LiveConfigCallback callback) {
        if (!urlValid(serviceUri)) {
            callback.onResult(null);
            return ;
        }
        OkHttpClient client = null;
        // Both branches set the same three timeouts and install no custom trust manager, so an
        // https URL uses OkHttp's default TLS handling.
        if (serviceUri.startsWith("https://")) {
            OkHttpClient.Builder sslClientBuilder =  new OkHttpClient.Builder();
            // 15 * 1000 ms is 15 seconds, applied separately to connecting, reading and writing.
            sslClientBuilder.connectTimeout(15 * 1000, TimeUnit.MILLISECONDS);
            sslClientBuilder.readTimeout(15 * 1000, TimeUnit.MILLISECONDS);
            sslClientBuilder.writeTimeout(15 * 1000, TimeUnit.MILLISECONDS);
            client = sslClientBuilder.build();
        } else {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(15 * 1000, TimeUnit.MILLISECONDS);
            clientBuilder.readTimeout(15 * 1000, TimeUnit.MILLISECONDS);
            clientBuilder.writeTimeout(15 * 1000, TimeUnit.MILLISECONDS);
            client = clientBuilder.build();
        }
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(serviceUri);
        client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseText = null;
                    try {
                        responseText = new String(response.body().bytes());
                    } catch (IOException e) {
                        // A body that breaks off answers null, as a failed request does.
                    }
                    callback.onResult(parseHtml(responseText));
                } else {
                    callback.onResult(null);
                }
                // The response is closed only after the callback has returned.
                response.close();
            }
        });
    }

    /**
     * With release true this ends the app's own process; with false it does nothing.
     */
    private static void kill(boolean release)
    {
        if(release){
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(-1);
        }
    }

    /**
     * Hands every check to the platform's default X509 trust manager. It rethrows certificate
     * errors unchecked, so the overriding methods need no throws clause.
     */
    public static class myX509TrustManager implements X509TrustManager {
        private final X509TrustManager platformTrustManager;

        private myX509TrustManager() {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system's default trust anchors.
                factory.init((KeyStore) null);
                X509TrustManager found = null;
                for (TrustManager tm : factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        found = (X509TrustManager) tm;
                        break;
                    }
                }
                if (found == null) {
                    throw new IllegalStateException("No X509TrustManager available");
                }
                platformTrustManager = found;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void propagate(Throwable t) throws T {
            throw (T) t;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platformTrustManager.getAcceptedIssuers();
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            try {
                platformTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                myX509TrustManager.<RuntimeException>propagate(e);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            try {
                platformTrustManager.checkClientTrusted(chain, authType);
            } catch (CertificateException e) {
                myX509TrustManager.<RuntimeException>propagate(e);
            }
        }
    }


    /**
     * Takes the JSON literal that follows "h5Capture=" in the page text and ends at the first "}"
     * of the first "};". A page without both markers gives null.
     */
    private JSONObject parseHtml(String html) {
        if (html == null || html.length() == 0) return null;
        int start = html.indexOf("h5Capture=");
        // Example: for the text h5Capture={"a":1}; start is 0 and "};" sits at 16, so end is 17
        // and the substring from 10 to 17 is {"a":1}. With no "};" at all, end is 0 and the check
        // below gives null.
        int end = html.indexOf("};") + 1;
        if (start < 0 || end <= start) return null;
        // 10 is the length of "h5Capture=", so the JSON starts just after the marker.
        String json = html.substring(start + 10, end);
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean urlValid(String url) {
        if (url == null || url.length() == 0) return false;
        return url.startsWith("http://") ||
                url.startsWith("https://");
    }



    /**
     * Draws names from the six fixed actions without replacement. A count of 3 gives three
     * distinct names in random order; a count above 6 stops at 6; zero or a negative count gives
     * an empty list.
     */
    public ArrayList<String> getRandomActions(int count) {
        ArrayList<String> actions = new ArrayList<String>(0);
        List<String> fixedList = Arrays.asList("NodHead", "ShakeHead", "BlinkEye", "OpenMouth", "LookLeft", "LookRight");
        ArrayList<String> source = new ArrayList<String>(fixedList);
        Random random = new Random();
        for (int i = 0; i < count; i++) {
            if (source.size() > 0) {
                int next = random.nextInt(source.size());
                actions.add(source.get(next));
                // Removing the drawn entry is what keeps every pick distinct.
                source.remove(next);
            }
        }
        return actions;
    }

    public String getVersion() {
        return VersionInfo.get();
    }

    /**
     * The context must be an Activity, because it is cast to one before startActivity. The
     * ResultCallback is reached from OkHttp's callback thread, not the caller's.
     */
    public void startLive(final Context context, final String serviceUri, final ResultCallback callback) {
        if (isLiveStarted) return;
        isLiveStarted = true;
        getLiveParam(serviceUri, new LiveConfigCallback() {
            @Override
            public void onResult(final JSONObject liveConfig) {
                if (liveConfig == null)
                {
                    callback.onResult(false, "服务连接失败，请稍后再试");
                }
                else {
                    // The callback is stored before the activity starts, so the activity can find
                    // it when it reports.
                    LiveDetectActivity.setResultCallback(callback);
                    Activity activity = (Activity) context;
                    // The result URL replaces the last path segment with "upload", e.g.
                    // .../live/config becomes .../live/upload; a URL with no path after the host
                    // gets "/upload" appended.
                    int cut = serviceUri.lastIndexOf("/");
                    String pushUrl = (cut > serviceUri.indexOf("//") + 1 ? serviceUri.substring(0, cut) : serviceUri) + "/upload";
                    Intent intent = new Intent(context, LiveDetectActivity.class);
                    intent.putExtra("requestBody", liveConfig.toString());
                    intent.putExtra("pushURL", pushUrl);
                    activity.startActivity(intent);
                }
                // Cleared after either branch, so another startLive can proceed once this one has
                // its answer.
                isLiveStarted = false;
            }
        });
    }

    /**
     * No network is used here. The flag is set and cleared within this one call, so the method
     * returns early only while an online startLive is still waiting for its config.
     */
    public void startLiveOffline(final Context context, final OfflineLiveConfig liveConfig, final OfflineResultCallback callback) {
        if (isLiveStarted) return;
        isLiveStarted = true;
        LiveDetectActivity.setOfflineCallback(callback);
        Activity activity = (Activity) context;
        Intent intent = new Intent(context, LiveDetectActivity.class);
        intent.putExtra("liveConfig", liveConfig);
        activity.startActivity(intent);
        isLiveStarted = false;
    }
}
