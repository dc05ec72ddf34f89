package com.bellavio.iogame.tilebased.pathfinding;

import java.util.function.Predicate;

public interface IPathfindingModel<T, C extends Comparable<C>>
{
	/**
	 * Neighbours failing the filter should be left out; the search relies on this so that closed
	 * tiles are never reopened.
	 */
	Iterable<PathfindingLink<T, C>> getAdjacentTiles(T tile, C costCurrent, Predicate<T> filter);

	/**
	 * Estimated remaining cost. The search always expands the tile with the lowest current cost
	 * plus this estimate.
	 */
	C getHeuristicCost(T from, T to);

	C add(C costA, C costB);

	/**
	 * Gets the zero value of the cost. It is used as the cost of the starting tiles
	 * and as the heuristic cost when there is no heuristic target.
	 * @return The cost's zero-value.
	 */
	C getZeroCost();
}
