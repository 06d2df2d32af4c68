/*
 * Repeats a task every 500 ms on the main thread: start schedules tick, which runs the task and
 * posts itself again, and stop removes it.
 */
package com.galdaza.slowremix.dj;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread from start until stop.
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Rescheduled after the task has run, so each gap is measured from the end of the
            // previous run.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        // Removing first keeps a second start from running two chains of ticks; the first run
        // comes one interval after start, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
