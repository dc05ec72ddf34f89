/*
 * Consumes one value and returns nothing; accept may throw E.
 */
package com.bellavio.helpers;

@FunctionalInterface
public interface ThrowingConsumer<T, E extends Throwable> {
	void accept(T value) throws E;
}
