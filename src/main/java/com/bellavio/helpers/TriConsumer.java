/*
 * Takes three values and returns nothing; accept declares no checked exception.
 */
package com.bellavio.helpers;

@FunctionalInterface
public interface TriConsumer<A, B, C> {
	void accept(A a, B b, C c);
}
