/*
 * Adapts a tile graph to a generic pathfinding model whose costs are Double. Subclasses supply
 * tile positions and neighbour links. The heuristic is a distance between the two tile positions,
 * and costs add as plain doubles starting from zero.
 */
package com.bellavio.iogame.tilebased.rect;

import com.bellavio.helpers.math.Vector2D;
import com.bellavio.iogame.tilebased.pathfinding.IPathfindingModel;
import com.bellavio.iogame.tilebased.pathfinding.PathfindingLink;

import java.util.function.Predicate;

// T: type of a tile/node
public abstract class TilePathfindingModel<T> implements IPathfindingModel<T, Double> {
    protected boolean _diagonalSameCostAsCardinal = false;
    /**
     * Scratch vectors are reused by every heuristic call, so concurrent calls on one instance
     * share them.
     */
    private final Vector2D _pos1 = new Vector2D();
    private final Vector2D _pos2 = new Vector2D();

    protected abstract boolean getPosition(T tile, Vector2D pos);

    @Override
    public Iterable<PathfindingLink<T, Double>> getAdjacentTiles(T tile, Double costSoFar, Predicate<T> filter) {
        // Unboxes the cost and passes it to the primitive overload that subclasses implement.
        return getAdjacentTiles(tile, costSoFar.doubleValue(), filter);
    }

    protected abstract Iterable<PathfindingLink<T, Double>> getAdjacentTiles(T tile, double costSoFar, Predicate<T> filter);

    @Override
    public Double getHeuristicCost(T start, T end) {
        // If either tile has no position, the estimate is Integer.MAX_VALUE as a double (about
        // 2.1e9), which makes that tile look very far away.
        if (!getPosition(start, _pos1) || !getPosition(end, _pos2))
            return Integer.MAX_VALUE * 1.0;
        return _pos1.getTaxiDistanceWithDiagonal(_pos2, _diagonalSameCostAsCardinal);
    }

    @Override
    public Double add(Double cost1, Double cost2) {
        return cost1 + cost2;
    }

    @Override
    public Double getZeroCost() {
        return 0.0;
    }
}
