/*
 * The loop runnable calls the tick and then reposts itself, so ticks continue until stop removes
 * the pending post.
 */
package com.mivorio.dev698257.app747228;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick every half second on the main thread between start and stop.
 */
final class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** A second start while running changes nothing. */
    void start() {
        // Without this guard a second start would queue a second loop and double the tick rate.
        if (running) return;
        running = true;
        // The first tick comes one interval after start, not at once.
        handler.postDelayed(loop, INTERVAL_MS);
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
