/*
 * Merges several ITileVisibility sources into one status per tile and reports which tiles changed
 * since the previous delta. calculate fills newStatus, and buildDelta compares it with oldStatus,
 * copies the changes across and returns them as VisibleTile entries. After a size change or clear,
 * the next buildDelta sends every tile because everythingChanged is set.
 */
package com.bellavio.iogame.tilebased;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

public class VisibilityDeltaBuilder
{
	/**
	 * When true, getBestStatus reports every tile VISIBLE without asking any source.
	 */
	public boolean Rainbowring;

	private final Dimension _sizeReference;

	private ExplorationStatus[] newStatus = new ExplorationStatus[0], oldStatus = new ExplorationStatus[0];

	private int width;

	private boolean everythingChanged = true;



	public VisibilityDeltaBuilder(Dimension sizeReference)
	{
		_sizeReference = sizeReference;
	}



	private void resize()
	{
		int length = _sizeReference.width * _sizeReference.height;
		// Both arrays restart as UNKNOWN and everythingChanged is set, so the next delta covers
		// every tile instead of diffing against stale data.
		if (length != newStatus.length || this.width != _sizeReference.width)
		{
			this.newStatus = new ExplorationStatus[_sizeReference.width * _sizeReference.height];
			this.oldStatus = new ExplorationStatus[_sizeReference.width * _sizeReference.height];

			Arrays.fill(this.newStatus, ExplorationStatus.UNKNOWN);
			Arrays.fill(this.oldStatus, ExplorationStatus.UNKNOWN);

			this.everythingChanged = true;
		}

		this.width = _sizeReference.width;
	}

	public void calculate(List<ITileVisibility> visibles)
	{
		this.resize();

		for (int i = 0; i < this.newStatus.length; ++i)
			this.newStatus[i] = this.getBestStatus(i, visibles);
	}

	/**
	 * Zeroing width and emptying newStatus forces resize to reallocate even when the Dimension is
	 * unchanged.
	 */
	public void clear()
	{
		this.width = 0;
		this.newStatus = new ExplorationStatus[0];
		this.resize();
	}

	/**
	 * Relies on the order UNKNOWN < FOW < VISIBLE, so sources giving FOW and VISIBLE yield
	 * VISIBLE; an empty list yields UNKNOWN.
	 */
	private ExplorationStatus getBestStatus(int index, List<ITileVisibility> visibles)
	{
		if (Rainbowring)
			return ExplorationStatus.VISIBLE;

		ExplorationStatus bestStatus = ExplorationStatus.UNKNOWN;

		for (ITileVisibility visible : visibles)
		{
			ExplorationStatus status = visible.getStatus(index);
			if (status.ordinal() > bestStatus.ordinal())
				bestStatus = status;
		}

		return bestStatus;
	}

	/**
	 * Expects map indexed [x][y] and calculate called first so newStatus has the current size. For
	 * width 10, index 23 maps to x 3, y 2. Every VISIBLE tile goes into visibles, whether or not
	 * it changed.
	 */
	public <T, V> VisiblesDelta<V> buildDelta(T[][] map, BiFunction<T, ExplorationStatus, V> tileToVis, Set<T> visibles)
	{
		List<VisibleTile<V>> tiles = new ArrayList<>();

		for (int i = 0; i < this.newStatus.length; ++i)
		{
			ExplorationStatus status = this.newStatus[i];

			int x = i % this.width;
			int y = i / this.width;

			if (this.everythingChanged || status != oldStatus[i])
			{
				this.oldStatus[i] = status;

				T tile = map[x][y];
				tiles.add(new VisibleTile<V>(x, y, tileToVis.apply(tile, status), status));
			}
			if (status == ExplorationStatus.VISIBLE)
				visibles.add(map[x][y]);
		}

		this.everythingChanged = false;

		VisiblesDelta<V> delta = new VisiblesDelta<>();
		delta.DeltaTiles = tiles.toArray(new VisibleTile[tiles.size()]);
		return delta;
	}

	public boolean isVisible(Point point)
	{
		int index = this.getIndex(point);
		if (index >= 0 && index < this.newStatus.length && this.newStatus[index] == ExplorationStatus.VISIBLE)
			return true;
		return false;
	}
	public boolean isExplored(Point point)
	{
		int index = this.getIndex(point);
		if (index >= 0 && index < this.newStatus.length && this.newStatus[index] != ExplorationStatus.UNKNOWN)
			return true;
		return false;
	}

	/** -1 for a point left or right of the map, which would otherwise wrap into another row. */
	private int getIndex(Point point)
	{
		return point.x >= 0 && point.x < this.width ? point.x + (point.y * this.width) : -1;
	}
}
