package com.dorvezo.sia;

import android.os.Handler;

/**
 * Runs a task every half second on the thread that created the timer, from start() until stop().
 * The screens use it to blink the elapsed time while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    /**
     * Bound to the looper of the creating thread, which must have one.
     */
    private final Handler handler = new Handler();
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The first run comes one interval after start, not at once.
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * A second start while running does not add a second tick.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
