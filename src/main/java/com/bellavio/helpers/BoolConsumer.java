/*
 * A callback receiving one boolean value without boxing it to Boolean.
 */
package com.bellavio.helpers;

@FunctionalInterface
public interface BoolConsumer {
	void accept(boolean value);
}
