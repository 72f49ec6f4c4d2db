/*
 * Receives an outcome as a pass flag and a message.
 */
package com.dravelin.ivs.easy.api;

public interface ResultCallback {
    void onResult(boolean success, String message);
}
