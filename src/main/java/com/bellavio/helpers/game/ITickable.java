package com.bellavio.helpers.game;

/**
 * Implementations are ticked repeatedly until tick returns false.
 */
public interface ITickable {
	/** @return true if this object should remain in the list */
	boolean tick();
}
