/*
 * Takes two values and returns nothing; accept may throw E.
 */
package com.bellavio.helpers;

@FunctionalInterface
public interface ThrowingBiConsumer<A, B, E extends Throwable> {
	void accept(A a, B b) throws E;
}
