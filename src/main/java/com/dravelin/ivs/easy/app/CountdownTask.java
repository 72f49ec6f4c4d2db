/*
 * A TimerTask that posts a CountdownTick to the activity's UI thread on each run. The one-element
 * remaining array is shared with the tick, so each decrement carries over to the next run.
 */
package com.dravelin.ivs.easy.app;

import java.util.TimerTask;

public class CountdownTask extends TimerTask {
    private final LiveDetectActivity activity;
    final int[] remaining;
    final LiveDetectActivity.CountdownCallback callback;

    public CountdownTask(LiveDetectActivity activity, int[] remaining, LiveDetectActivity.CountdownCallback callback) {
        this.activity = activity;
        this.remaining = remaining;
        this.callback = callback;
    }

    @Override
    public void run() {
        activity.runOnUiThread(
                new CountdownTick(this));
    }
}
