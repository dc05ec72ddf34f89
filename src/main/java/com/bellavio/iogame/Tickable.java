package com.bellavio.iogame;

import com.bellavio.helpers.game.ITickable;

/**
 * The older name of {@link ITickable}. Implementations are ticked repeatedly until tick returns false.
 */
public interface Tickable extends ITickable {
	
	/** @return true if this object should remain in the list */
	public boolean tick();
	
}
