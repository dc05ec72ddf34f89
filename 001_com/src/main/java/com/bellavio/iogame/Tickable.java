package com.bellavio.iogame;

/**
 * Implementations are ticked repeatedly until tick returns false.
 */
public interface Tickable {
	
	/** @return true if this object should remain in the list */
	public boolean tick();
	
}
