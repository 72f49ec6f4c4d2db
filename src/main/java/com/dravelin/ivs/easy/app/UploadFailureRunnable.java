package com.dravelin.ivs.easy.app;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Handles an upload's I/O failure on the UI thread. It hides the loading indicator, then asks the
 * user to resubmit, using timeout wording and RetryTimeoutConfirm for a SocketTimeoutException,
 * and service-error wording and RetryServerConfirm for any other IOException.
 */
public class UploadFailureRunnable implements Runnable {
    /**
     * Package-private so the retry confirm classes can reach the stored upload request and
     * callback.
     */
    final UploadResponseHandler handler;
    private final IOException exception;

    public UploadFailureRunnable(UploadResponseHandler handler, IOException exception) {
        this.handler = handler;
        this.exception = exception;
    }

    @Override
    public void run() {
        LiveDetectActivity.cancelLoadingOnUi(handler.activity);
        if (exception instanceof SocketTimeoutException) {
            LiveDetectActivity.showConfirmFor(
                    handler.activity,
                    "网络环境较差，请尝试重新提交",
                    new RetryTimeoutConfirm(this));
        } else {
            LiveDetectActivity.showConfirmFor(
                    handler.activity,
                    "网络服务异常，请尝试重新提交",
                    new RetryServerConfirm(this));
        }
    }
}
