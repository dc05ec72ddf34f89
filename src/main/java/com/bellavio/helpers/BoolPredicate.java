/*
 * A test on one boolean value that returns a boolean, without boxing.
 */
package com.bellavio.helpers;

@FunctionalInterface
public interface BoolPredicate {
	boolean test(boolean value);
}
