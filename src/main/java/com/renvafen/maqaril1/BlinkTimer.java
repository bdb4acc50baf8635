package com.renvafen.maqaril1;

import android.os.Handler;

/**
 * Runs a tick every interval milliseconds while running is set. The owner posts runnable once
 * and sets running; each tick reposts itself until running is cleared.
 */
public class BlinkTimer {
    boolean running;
    final Handler handler = new Handler();
    final long interval = 500;
    final Runnable runnable;

    public BlinkTimer(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    tick.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
