/*
 * The OkHttp callback for an upload POST. It keeps the activity, URL, JSON and caller's callback
 * so the retry classes can resend the same payload. Each outcome becomes a Runnable posted to the
 * activity's UI thread: UploadSuccessRunnable, UploadFailedRunnable, UploadHttpErrorRunnable, or
 * UploadFailureRunnable for a network failure.
 */
package com.dravelin.ivs.easy.app;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class UploadResponseHandler implements Callback {
    /**
     * Package-private fields, read by the outcome runnables and the retry confirm classes.
     */
    final LiveDetectActivity activity;
    final String url;
    final String json;
    final LiveDetectActivity.UploadCallback callback;

    public UploadResponseHandler(LiveDetectActivity activity, String url, String json, LiveDetectActivity.UploadCallback callback) {
        this.activity = activity;
        this.url = url;
        this.json = json;
        this.callback = callback;
    }


    @Override
    public void onFailure(final Call call, IOException e) {
        activity.runOnUiThread(new UploadFailureRunnable(this, e));
    }



    @Override
    public void onResponse(Call call, Response response) {
        // Hidden for every response that arrives, before the body is read, so each outcome below
        // starts with the indicator gone.
        LiveDetectActivity.cancelLoadingOnUi(activity);
        if (response.isSuccessful()) {
            try {
                String responseString = new String(response.body().bytes());
                JSONObject result = new JSONObject(responseString);
                // getString throws JSONException when a key is missing, and the catch below turns
                // that into the retry prompt.
                String status = result.getString("status");
                // Example: {"status":"Ok","result":"Ok","message":"m"} goes to
                // UploadSuccessRunnable, while {"status":"Fail","description":"d"} goes to
                // UploadFailedRunnable with status "Fail".
                if (status.equals("Ok")) {
                    String resultCode = result.getString("result");
                    String message = result.getString("message");
                    activity.runOnUiThread(new UploadSuccessRunnable(
                            this,
                            resultCode,
                            message));
                } else {
                    String description = result.getString("description");
                    activity.runOnUiThread(new UploadFailedRunnable(
                            this,
                            status,
                            description));
                }
            } catch (Exception e) {
                // A body that is not JSON, or that lacks a needed key, gets the same retry prompt
                // as a rejected response.
                e.printStackTrace();
                activity.runOnUiThread(new UploadHttpErrorRunnable(this));
            }
            response.close();
        } else {
            response.close();
            // Closed before the prompt is scheduled; a non-2xx body is never read.
            activity.runOnUiThread(new UploadHttpErrorRunnable(this));
        }
    }

}
