/*
 * Answers the retry prompt that UploadFailureRunnable shows for an I/O failure other than a socket
 * timeout. Confirming resends the handler's stored URL and JSON with the same callback behind a
 * loading indicator. Declining reports "ServerError" with a service-error description.
 */
package com.dravelin.ivs.easy.app;

public class RetryServerConfirm implements LiveDetectActivity.ConfirmCallback {
    private final UploadFailureRunnable owner;

    public RetryServerConfirm(UploadFailureRunnable owner) {
        this.owner = owner;
    }
    @Override
    public void onConfirm(boolean confirmed) {
        if (confirmed) {
            // 重新提交采集结果
            LiveDetectActivity.showLoadingFor(owner.handler.activity);
            LiveDetectActivity.postJsonFor(
                    owner.handler.activity,
                    owner.handler.url,
                    owner.handler.json,
                    owner.handler.callback);
        } else {
            // Declining the retry gives the caller a final failure.
            owner.handler.callback.onUploaded(
                    false,
                    "ServerError",
                    "网络服务异常，采集结果提交失败");
        }

    }
}
