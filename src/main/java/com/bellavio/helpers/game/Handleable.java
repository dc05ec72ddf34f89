package com.bellavio.helpers.game;

/**
 * An object of a map that others can refer to by its save id.
 */
public interface Handleable {
	boolean exists();

	void delete();

	int getSaveID();
}
