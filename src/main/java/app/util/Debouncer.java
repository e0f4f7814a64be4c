package app.util;

import android.os.SystemClock;

/**
 * Lets a repeated event through once per interval: start() marks the time, isExpired() tells
 * whether the interval has passed since, and reset() clears the active flag.
 */
public class Debouncer {
	private final long intervalMillis;
	private long startTime = 0;
	public boolean active = false;

	public Debouncer(int intervalMillis) {
		this.intervalMillis = intervalMillis;
	}

	public void start() {
		startTime = SystemClock.elapsedRealtime();
	}

	public boolean isExpired() {
		return SystemClock.elapsedRealtime() - startTime >= intervalMillis;
	}

	public void reset() {
		active = false;
		startTime = 0;
	}
}
