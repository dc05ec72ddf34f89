/*
 * Measures elapsed time from a reading taken by start(), which is a raw System.nanoTime() value;
 * each getter subtracts that start from the current reading, or from a passed one, and converts
 * the result to milliseconds, nanoseconds, a Duration or seconds.
 */
package com.bellavio.helpers;

import java.time.Duration;

/**
 * A utility class for handling time
 * differences based on {@linkplain System#nanoTime()}.
 */
public final class Stopwatch {
	private Stopwatch() {}


	public static long start() {
		return System.nanoTime();
	}

	public static long getMillis(long start) {
		return getMillis(start, System.nanoTime());
	}
	public static long getMillis(long start, long now) {
		// Integer division truncates toward zero, so 1,999,999 ns gives 1 ms, not 2.
		return (now - start) / 1000000;
	}

	public static long getNanos(long start) {
		return System.nanoTime() - start;
	}

	public static Duration getDuration(long start) {
		return Duration.ofNanos(System.nanoTime() - start);
	}
	public static Duration getDuration(long start, long now) {
		return Duration.ofNanos(now - start);
	}

	public static double getSeconds(long start) {
		return getSeconds(start, System.nanoTime());
	}
	public static double getSeconds(long start, long now) {
		return (now - start) / 1E9;
	}
}
