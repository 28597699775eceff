package com.mivorio.dev710560.app838249;

import android.os.Handler;
import android.os.Looper;

// Runs a tick repeatedly on the main thread while started: the screens use it to blink the time label while paused.
final class BlinkTimer {
	/**
	 * Milliseconds between ticks, and also the delay before the first tick after start.
	 */
	private static final long INTERVAL = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	/**
	 * Reposts itself after each tick, so ticks keep coming until stop removes the pending post.
	 */
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		// A second start would queue a second chain of ticks.
		if (!running) {
			running = true;
			handler.postDelayed(repeat, INTERVAL);
		}
	}

	void stop() {
		handler.removeCallbacks(repeat);
		running = false;
	}
}
