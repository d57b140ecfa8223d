package com.eltato.djsnaketakitaki;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval milliseconds on the main thread while running is set. The owner
 * starts it by posting task and setting running, and stops it by removing task and clearing
 * running.
 */
final class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    int interval = 500;
    boolean running;
    final Runnable task;

    Blinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
