/*
 * Single-method contract that accepts a Tickable and returns a boolean.
 */
package com.bellavio.iogame;

@FunctionalInterface
public interface ITicking {
	
	public boolean addTickable(final Tickable tickable);
	
}
