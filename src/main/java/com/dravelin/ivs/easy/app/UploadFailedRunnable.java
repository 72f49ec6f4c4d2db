package com.dravelin.ivs.easy.app;

/**
 * Posted to the UI thread when the server answers with a status other than "Ok". It passes that
 * status and its description to the caller's callback with success false, and shows no retry
 * prompt.
 */
public class UploadFailedRunnable implements Runnable {
    private final UploadResponseHandler handler;
    private final String status;
    private final String description;

    public UploadFailedRunnable(UploadResponseHandler handler, String status, String description) {
        this.handler = handler;
        this.status = status;
        this.description = description;
    }

    @Override
    public void run() {
        handler.callback.onUploaded(false, status, description);
    }
}
