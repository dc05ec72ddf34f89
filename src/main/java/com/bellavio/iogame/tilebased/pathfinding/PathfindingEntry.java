/*
 * Search node for one tile: the path cost so far, the heuristic cost to the target, their sum that
 * orders the open list, and the parent it was reached from.
 */
package com.bellavio.iogame.tilebased.pathfinding;

public class PathfindingEntry<T, C extends Comparable<C>>
{
	public final T Tile;
	public C CostHeuristic;
	public PathfindingEntry<T, C> CurrentParent;
	public C CostCurrentTotal, CostEstimated;



	public PathfindingEntry(T tile)
	{
		this.Tile = tile;
	}



	/**
	 * With recalculate false, only the heuristic is stored, as is needed before any path cost
	 * exists; a null target gives zero cost.
	 */
	public void setHeuristic(T heuristicTarget, IPathfindingModel<T, C> model, boolean recalculate)
	{
		this.CostHeuristic = heuristicTarget == null ? model.getZeroCost() : model.getHeuristicCost(this.Tile, heuristicTarget);

		if (recalculate)
			this.calculateEstimation(model);
	}

	/**
	 * Accepts the first cost or a strictly lower one, so an equal cost keeps the old parent.
	 * Returns true so the caller re-sorts its open list.
	 */
	public boolean trySetParent(PathfindingEntry<T, C> newParent, C newTotalCost, IPathfindingModel<T, C> model)
	{
		if (this.CostCurrentTotal == null || this.CostCurrentTotal.compareTo(newTotalCost) > 0)
		{
			this.CurrentParent = newParent;

			this.CostCurrentTotal = newTotalCost;
			this.calculateEstimation(model);

			return true;
		}
		return false;
	}

	private void calculateEstimation(IPathfindingModel<T, C> model)
	{
		this.CostEstimated = model.add(this.CostCurrentTotal, this.CostHeuristic);
	}
}
