/*
 * A callback receiving two boolean values without boxing them to Boolean.
 */
package com.bellavio.helpers;

@FunctionalInterface
public interface BiBoolConsumer {
	void accept(boolean a, boolean b);
}
