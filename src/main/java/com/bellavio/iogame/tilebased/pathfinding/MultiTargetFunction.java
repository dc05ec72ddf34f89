package com.bellavio.iogame.tilebased.pathfinding;

import com.bellavio.helpers.MutableBool;

/**
 * Called once for each tile as it leaves the open list, lowest estimate first. Setting
 * hasMoreTargets to false ends the search right after this call.
 */
@FunctionalInterface
public interface MultiTargetFunction<T>
{
	/**
	 * <ul>
	 * <li><b>tile</b>:
	 * The tile that is currently evaluated.</li>
	 * <li><b>hasMoreTargets</b> (out):
	 * <code>true</code> by default.
	 * Can be changed to <code>false</code> by the user to indicate
	 * that there are no more targets to be looked for.</li>
	 * </ul>
	 * @return Whether or not <code>tile</code> is a target.
	 */
	boolean isTarget(T tile, MutableBool hasMoreTargets);
}
