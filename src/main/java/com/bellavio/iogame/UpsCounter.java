package com.bellavio.iogame;

import java.util.ArrayDeque;

/**
 * Counts updates (such as frames) per second.
 */
public class UpsCounter {
	private final ArrayDeque<Long> times = new ArrayDeque<>();

	/**
	 * Counts one update.
	 * @return The number of updates within the last second, this one included.
	 */
	public int count() {
		long now = System.nanoTime();
		times.addLast(now);
		while (now - times.peekFirst() >= 1_000_000_000L) { times.removeFirst(); }
		return times.size();
	}
}
