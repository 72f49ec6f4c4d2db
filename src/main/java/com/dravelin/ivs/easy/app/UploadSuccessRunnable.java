package com.dravelin.ivs.easy.app;

/**
 * Delivers an answer whose overall status was "Ok". The handler passes the server's result field
 * as the status argument, so success is true only when result is "Ok", and that value is also what
 * the callback receives as status.
 */
public class UploadSuccessRunnable implements Runnable {
    private final UploadResponseHandler handler;
    private final String message;
    private final String status;

    public UploadSuccessRunnable(UploadResponseHandler handler, String status, String message) {
        this.handler = handler;
        this.status = status;
        this.message = message;
    }

    @Override
    public void run() {
        handler.callback.onUploaded(status.equals("Ok"), status, message);
    }
}
