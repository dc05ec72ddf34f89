/*
 * Marks an object that can tell whether it came from player 2.
 */
package com.bellavio.bockwash.entities;

@FunctionalInterface
public interface Seifable {
	boolean isFromPlayer2();
}
