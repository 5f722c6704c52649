/*
 * A main-looper Handler drives the repetition: the repeater runs the task and reposts itself until
 * stop() removes the pending post.
 */
package com.mivorio.dev453956.app918959;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every 500 ms between start() and stop().
 */
public class RepeatingTask {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            RepeatingTask.this.task.run();
            // The delay counts from the end of each run, so a slow task lengthens the period.
            RepeatingTask.this.handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public RepeatingTask(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing first keeps a repeated start() from running two chains.
        this.handler.removeCallbacks(this.repeater);
        this.handler.post(this.repeater);
    }

    public void stop() {
        this.handler.removeCallbacks(this.repeater);
    }
}
