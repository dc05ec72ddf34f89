package com.bellavio.helpers.game;

/**
 * Finds a map's objects by their ids.
 */
public interface ObjectHandleResolver {
	/** Returns the object with that id, or null. */
	Handleable tryFindObject(int id);
}
