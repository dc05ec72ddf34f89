/*
 * Maps one value to a result; apply may throw E.
 */
package com.bellavio.helpers;

@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Throwable> {
	R apply(T value) throws E;
}
