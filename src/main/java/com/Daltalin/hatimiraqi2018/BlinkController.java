/*
 * Repeats a task on the main thread every 500 ms from start() until stop(). The first run comes
 * one interval after start().
 */
package com.Daltalin.hatimiraqi2018;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop().
 */
class BlinkController {
	private static final long INTERVAL_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	BlinkController(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		// Clearing the pending loop first keeps a second start from running two loops at once.
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MS);
	}

	void stop() {
		handler.removeCallbacks(loop);
	}
}
