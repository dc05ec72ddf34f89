/*
 * Outcome of a search: the total cost to reach the target and the tiles passed, in order from
 * start to target.
 */
package com.bellavio.iogame.tilebased.pathfinding;

import java.util.ArrayList;

public class PathfindingResult<T, C>
{
	public final C TotalCost;
	public final ArrayList<T> Path;



	public PathfindingResult(C totalCost, ArrayList<T> path)
	{
		this.TotalCost = totalCost;
		this.Path = path;
	}
}
