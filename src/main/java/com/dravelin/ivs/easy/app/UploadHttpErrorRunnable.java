package com.dravelin.ivs.easy.app;

/**
 * Shows the resubmit prompt on the UI thread after a non-2xx reply or a body that could not be
 * read as the expected JSON; the handler has already cancelled the loading indicator.
 */
public class UploadHttpErrorRunnable implements Runnable {
    final UploadResponseHandler handler;

    public UploadHttpErrorRunnable(UploadResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        LiveDetectActivity.showConfirmFor(
                handler.activity,
                "网络服务异常，请尝试重新提交",
                new RetryHttpErrorConfirm(this));
    }
}
