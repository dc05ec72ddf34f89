/*
 * Runs an action without arguments or result; run may throw E.
 */
package com.bellavio.helpers;

@FunctionalInterface
public interface ThrowingRunnable<E extends Throwable> {
	void run() throws E;
}
