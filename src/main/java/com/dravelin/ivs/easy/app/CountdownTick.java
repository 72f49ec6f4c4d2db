package com.dravelin.ivs.easy.app;

/**
 * On the UI thread, reports the current count and then lowers it by one. From {3}, successive runs
 * report 3, 2, 1, then 0 on every later run.
 */
public class CountdownTick implements Runnable {
    private final CountdownTask task;


    public CountdownTick(CountdownTask task) {
        this.task = task;
    }


    @Override
    public void run() {
        if (task.remaining[0] > 0) {
            task.callback.onTick(task.remaining[0]);
            task.remaining[0]--;
        } else {
            task.callback.onTick(0);
        }
    }
}
