package com.bellavio.iogame.tilebased.pathfinding;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Lowest-estimated-cost search over a graph supplied by the model, from one or more starts to one
 * or more targets in a single pass. Tiles are used as hash keys.
 */
public final class GenericPathfinding<T, C extends Comparable<C>>
{
	private final IPathfindingModel<T, C> _model;
	/**
	 * Optional. It is combined with the closed-list check and passed to the model; null means only
	 * closed tiles are excluded.
	 */
	private final Predicate<T> _filter;



	public GenericPathfinding(IPathfindingModel<T, C> model)
	{
		this(model, null);
	}
	public GenericPathfinding(IPathfindingModel<T, C> model, Predicate<T> filter)
	{
		_model = Misc.notNull(model);
		_filter = filter;
	}



	/**
	 * Returns null when the target cannot be reached.
	 */
	public PathfindingResult<T, C> run(T start, T target)
	{
		Misc.notNull(start);
		Misc.notNull(target);

		return this.runMultiStart(target, start);
	}

	/**
	 * Executes multiple pathfinding runs at the same time, without a heuristic target.
	 * @return The path with the lowest calculated cost or {@code null} if no targets could be found.
	 */
	public PathfindingResult<T, C> runMultiStart(Predicate<T> isGoodTarget, T... starts)
	{
		return this.runMultiStartHeuristicTarget(isGoodTarget, null, starts);
	}

	/**
	 * Executes multiple pathfinding runs at the same time.
	 * @return The path with the lowest calculated cost or {@code null} if no targets could be found.
	 */
	@SafeVarargs
	public final PathfindingResult<T, C> runMultiStart(T tileTarget, T... starts)
	{
		Misc.notNull(tileTarget);

		Map<T, PathfindingResult<T, C>> result = this.runMultiTarget(Collections.singleton(tileTarget), starts);
		if (result.isEmpty())
			return null;
		return Misc.get(result, tileTarget);
	}

	/**
	 * Executes multiple pathfinding runs at the same time.
	 * @return The path with the lowest calculated cost or {@code null} if no targets could be found.
	 */
	public PathfindingResult<T, C> runMultiStartHeuristicTarget(Predicate<T> isGoodTarget, T heuristicTarget, T... starts)
	{
		Misc.notNull(isGoodTarget);

		// The first matching tile ends the search, so the result holds at most one entry.
		Map<T, PathfindingResult<T, C>> result = this.runMultiTarget((tile, out) ->
		{
			if (isGoodTarget.test(tile))
			{
				out.Value = false;
				return true;
			}
			return false;
		}, heuristicTarget, starts);

		if (result.isEmpty())
			return null;
		return MiscLINQ.first(result.values());
	}

	/**
	 * Executes one pathfinding run for one tile and multiple target tiles at the same time.
	 */
	public Map<T, PathfindingResult<T, C>> runMultiTarget(T start, T... targets)
	{
		Misc.notNull(start);

		// Duplicate targets collapse into one entry.
		return this.runMultiTarget(new HashSet<>(Arrays.asList(targets)), start);
	}

	/**
	 * Executes one pathfinding run for multiple starting tiles and multiple target tiles at the same time.
	 */
	@SafeVarargs
	public final Map<T, PathfindingResult<T, C>> runMultiTarget(Set<T> targets, T... starts)
	{
		return this.runMultiTarget(new HashSet<>(Arrays.asList(starts)), targets);
	}

	/**
	 * Executes one pathfinding run for multiple starting tiles and multiple target tiles at the same time.
	 */
	public Map<T, PathfindingResult<T, C>> runMultiTarget(Set<T> starts, Set<T> targets)
	{
		Misc.notNull(targets);
		if (targets.isEmpty())
			throw new IllegalArgumentException("No targets specified");

		// A copy, because targets are removed from it as the search reaches them; the caller's set
		// is left unchanged.
		HashSet<T> targetList = new HashSet<>(targets);
		// The heuristic aims at a target only while exactly one remains. Otherwise it is null,
		// which gives zero heuristic cost so that no target is favoured.
		Mutable<T> lastTarget = new Mutable<>(targetList.size() == 1 ? MiscLINQ.first(targetList) : null);

		return this.runMultiTarget(starts, (tile, out) ->
		{
			if (targetList.remove(tile))
			{
				// The search stops once the last target has been removed.
				out.Value = !targetList.isEmpty();
				lastTarget.Value = targetList.size() == 1 ? MiscLINQ.first(targetList) : null;
				return true;
			}

			return false;
		}, () -> lastTarget.Value);
	}

	/**
	 * Executes multiple pathfinding runs at the same time.
	 */
	@SafeVarargs
	public final Map<T, PathfindingResult<T, C>> runMultiTarget(MultiTargetFunction<T> multiTargetFunc, T heuristicTarget, T... starts)
	{
		return this.runMultiTarget(new HashSet<>(Arrays.asList(starts)), multiTargetFunc, () -> heuristicTarget);
	}

	/**
	 * Executes multiple pathfinding runs at the same time.
	 */
	public Map<T, PathfindingResult<T, C>> runMultiTarget(Set<T> starts, MultiTargetFunction<T> multiTargetFunc, Supplier<T> heuristicTargetFunc)
	{
		Misc.notNull(multiTargetFunc);

		Set<T> closedList = new HashSet<>();
		Map<T, PathfindingEntry<T, C>> openListLookup = new HashMap<>();
		LinkedList<PathfindingEntry<T, C>> openList = new LinkedList<>();

		Mutable<T> heuristicTarget = new Mutable<>(heuristicTargetFunc.get());
		BooleanSupplier checkHeuristicTarget = () ->
		{
			T newHeuristicTarget = heuristicTargetFunc.get();
			// Compared by identity. When the target changes, every open entry's estimate is
			// recomputed, and returning true makes the caller re-sort.
			if (newHeuristicTarget == heuristicTarget.Value)
				return false;

			heuristicTarget.Value = newHeuristicTarget;

			for (PathfindingEntry<T, C> entry : openList)
				entry.setHeuristic(heuristicTarget.Value, _model, true);

			return true;
		};

		for (T start : starts)
		{
			PathfindingEntry<T, C> entryStart = new PathfindingEntry<T, C>(Misc.notNull(start));
			openList.add(entryStart);

			entryStart.CostCurrentTotal = _model.getZeroCost(); //cost for reaching this tile from the start, which is 0 because this is the start
			entryStart.setHeuristic(heuristicTarget.Value, _model, true);

			// Starts come from a Set, so duplicate starts are already merged.
			openListLookup.put(start, entryStart); //put into lookup dictionary
		}

		//sort the openList in reverse, that way we can pick the best entry always with removeLast() (O(1))
		Comparator<PathfindingEntry<T, C>> openListComparer = Comparator.<PathfindingEntry<T, C>, C> comparing(x -> x.CostEstimated).reversed();
		// Picks up any change from the supplier before the first sort; the sort follows anyway, so
		// the result is not needed.
		checkHeuristicTarget.getAsBoolean();
		openList.sort(openListComparer);

		Predicate<T> filter = _filter == null
			? (x -> !closedList.contains(x))
			: (x -> !closedList.contains(x) && _filter.test(x));

		Map<T, PathfindingEntry<T, C>> targets = new HashMap<>();
		MutableBool hasMoreTargets = new MutableBool(true);

		while (!openList.isEmpty())
		{
			PathfindingEntry<T, C> currentEntry = openList.removeLast(); //last = lowest cost -> faster since it's O(1) with a LinkedList

			// Targets are tested when taken from the open list, not when discovered, so the
			// recorded path is the cheapest found so far.
			boolean foundTarget = multiTargetFunc.isTarget(currentEntry.Tile, hasMoreTargets);
			if (foundTarget)
				targets.put(currentEntry.Tile, currentEntry);

			// Stops before the tile is closed or expanded. Targets found so far are kept.
			if (!hasMoreTargets.Value)
				break;

			if (!closedList.add(currentEntry.Tile))
				throw new IllegalStateException("Could not add " + currentEntry.Tile + " to the closed list!?");

			// A new heuristic target shifts every estimate, so the list must be re-sorted.
			boolean openListChanged = foundTarget && checkHeuristicTarget.getAsBoolean();

			for (PathfindingLink<T, C> link : _model.getAdjacentTiles(currentEntry.Tile, currentEntry.CostCurrentTotal, filter))
			{
				// Entries stay in the lookup after their tile is closed. Closed tiles are kept out
				// only by the filter passed to the model.
				PathfindingEntry<T, C> entry = openListLookup.get(link.ToTile);
				C costFromThisTile = _model.add(currentEntry.CostCurrentTotal, link.Cost);

				if (entry == null)
				{
					entry = new PathfindingEntry<T, C>(link.ToTile);
					// No recalculation yet, because the cost is still null. trySetParent below
					// sets it and computes the estimate.
					entry.setHeuristic(heuristicTarget.Value, _model, false);

					openList.add(entry);
					openListLookup.put(link.ToTile, entry); //put into lookup dictionary
				}

				// Only a cheaper route replaces the parent. Any change can reorder the list.
				if (entry.trySetParent(currentEntry, costFromThisTile, _model))
					openListChanged = true;
			}

			if (openListChanged)
				openList.sort(openListComparer);
		}

		// Maps each reached target to its cost and to the path from start to target. Targets that
		// were not reached are absent.
		return targets.entrySet().stream().map(targetEntry ->
		{
			ArrayList<T> path = new ArrayList<>();
			// Walks back to the start entry, whose parent is null.
			for (PathfindingEntry<T, C> entry = targetEntry.getValue(); entry != null; entry = entry.CurrentParent)
				path.add(entry.Tile);
			Collections.reverse(path); //reverse the list so that it starts from the start instead of end

			return new Pair<T, PathfindingResult<T, C>>(
				targetEntry.getKey(),
				new PathfindingResult<T, C>(targetEntry.getValue().CostCurrentTotal, path)
			);

		}).collect(Collectors.toMap(x -> x.V1, x -> x.V2));
	}
}
