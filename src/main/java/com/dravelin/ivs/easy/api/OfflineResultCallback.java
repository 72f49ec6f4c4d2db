/*
 * Receives the outcome of one offline session as an OfflineLiveResult.
 */
package com.dravelin.ivs.easy.api;

public interface OfflineResultCallback {
    void onResult(OfflineLiveResult result);
}
