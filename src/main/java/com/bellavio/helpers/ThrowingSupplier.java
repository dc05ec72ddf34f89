/*
 * Produces a value from no arguments; get may throw E.
 */
package com.bellavio.helpers;

@FunctionalInterface
public interface ThrowingSupplier<R, E extends Throwable> {
	R get() throws E;
}
