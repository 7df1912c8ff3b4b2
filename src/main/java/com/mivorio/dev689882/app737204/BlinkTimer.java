/*
 * Repeats a task on the main looper. The constructor wraps the task in a Runnable that posts
 * itself again after each run, so ticks continue until stop removes the pending post. Ticks are
 * spaced by the interval plus the task's own running time.
 */
package com.mivorio.dev689882.app737204;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second from start() until stop() (the paused time's blink). */
public class BlinkTimer {
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** Starts ticking; starting again while running keeps one tick going, not two. */
    public void start() {
        // Clearing any pending tick first means a second start only restarts the wait, and the
        // first run still comes one interval after the latest start.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
