/*
 * Keeps one actor's exploration status per tile in a flat array indexed x + y * width. The array
 * is sized from a shared Dimension that callers may change later, and only the constructor and
 * clear check that Dimension again. The setters and getters work on the current array and ignore
 * coordinates outside it, where getStatus answers UNKNOWN. serialize and deserialize turn the
 * array into one digit per tile and back.
 */
package com.bellavio.iogame.tilebased;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ActorVisibility implements ITileVisibility
{
	/**
	 * Entries with a SetTo overwrite every tile with it. The two null entries only turn one status
	 * into FOW and leave other tiles alone.
	 */
	public enum ClearArg
	{
		AllUnknown(ExplorationStatus.UNKNOWN),

		AllVisible(ExplorationStatus.VISIBLE),

		AllExplored(ExplorationStatus.FOW),

		/**
		 * Converts all <code>Unknown</code> to <code>Explored</code>.
		 */
		UnknownToExplored(null),

		/**
		 * Converts all <code>Visible</code> to <code>Explored</code>.
		 */
		ResetExplored(null);

		public final ExplorationStatus SetTo;

		private ClearArg(ExplorationStatus setTo)
		{
			SetTo = setTo;
		}
	}



	private final Dimension _sizeReference;

	private ExplorationStatus[] statusMap = new ExplorationStatus[0];
	private int width;



	public ActorVisibility(Dimension sizeReference)
	{
		_sizeReference = sizeReference;

		this.resize();
	}



	/**
	 * Reallocates and resets every tile to UNKNOWN only when the area or the width differs;
	 * otherwise stored statuses are kept. The width check matters when the area stays the same,
	 * since old indices would then point at other tiles.
	 */
	private void resize()
	{
		int length = _sizeReference.width * _sizeReference.height;
		if (length != statusMap.length || this.width != _sizeReference.width)
		{
			this.statusMap = new ExplorationStatus[_sizeReference.width * _sizeReference.height];

			Arrays.fill(this.statusMap, ExplorationStatus.UNKNOWN);
		}

		this.width = _sizeReference.width;
	}

	/**
	 * Resizes first, so after a size change both converting modes run on a fresh all-UNKNOWN map.
	 */
	public void clear(ActorVisibility.ClearArg arg)
	{
		this.resize();

		for (int i = 0; i < this.statusMap.length; ++i)
		{
			if (arg.SetTo == null)
			{
				ExplorationStatus stat = this.statusMap[i];

				if (arg == ClearArg.ResetExplored)
				{
					if (stat == ExplorationStatus.VISIBLE)
						this.statusMap[i] = ExplorationStatus.FOW;
				}
				else if (arg == ClearArg.UnknownToExplored)
				{
					if (stat == ExplorationStatus.UNKNOWN)
						this.statusMap[i] = ExplorationStatus.FOW;
				}
			}
			else
				this.statusMap[i] = arg.SetTo;
		}
	}

	public void makeVisible(Point p)
	{
		this.setStatus(p, ExplorationStatus.VISIBLE);
	}
	public void setStatus(Point p, ExplorationStatus status)
	{
		this.setStatus(p.x, p.y, status);
	}
	public void setStatus(int x, int y, ExplorationStatus status)
	{
		if (this.inBounds(x, y))
			this.statusMap[getIndex(x, y)] = status;
	}
	public void setStatus(int index, ExplorationStatus status)
	{
		if (this.inBounds(index))
			this.statusMap[index] = status;
	}

	public void setVisible(Point p)
	{
		this.setStatus(p, ExplorationStatus.VISIBLE);
	}
	public void setVisible(int x, int y)
	{
		this.setStatus(x, y, ExplorationStatus.VISIBLE);
	}

	public void setVisibleIfExplored(int x, int y)
	{
		if (this.inBounds(x, y))
		{
			int index = getIndex(x, y);
			if (this.statusMap[index] == ExplorationStatus.FOW)
				this.statusMap[index] = ExplorationStatus.VISIBLE;
		}
	}

	/**
	 * Row-major with no bounds check; for width 4, (1, 2) gives 1 + 2 * 4 = 9.
	 */
	public int getIndex(int x, int y)
	{
		return x + (y * this.width);
	}
	/**
	 * Checking x against width stops x = width wrapping into the next row; the index check then
	 * rejects rows at or past the height.
	 */
	private boolean inBounds(int x, int y)
	{
		if (x >= 0 && y >= 0
			&& x < this.width
			&& this.getIndex(x, y) < this.statusMap.length)
		{
			return true;
		}
		return false;
	}
	private boolean inBounds(int index)
	{
		if (index >= 0 && index < this.statusMap.length)
		{
			return true;
		}
		return false;
	}

	public boolean isVisible(Point p)
	{
		if (this.getStatus(p) == ExplorationStatus.VISIBLE)
			return true;
		return false;
	}
	public boolean isExplored(Point p)
	{
		if (this.getStatus(p) != ExplorationStatus.UNKNOWN)
			return true;
		return false;
	}
	public boolean isFOW(Point p)
	{
		if (this.getStatus(p) == ExplorationStatus.FOW)
			return true;
		return false;
	}

	public ExplorationStatus getStatus(Point p)
	{
		return this.getStatus(p.x, p.y);
	}
	public ExplorationStatus getStatus(int x, int y)
	{
		return this.inBounds(x, y) ? this.statusMap[this.getIndex(x, y)] : ExplorationStatus.UNKNOWN;
	}
	@Override
	public ExplorationStatus getStatus(int index)
	{
		return this.inBounds(index) ? this.statusMap[index] : ExplorationStatus.UNKNOWN;
	}

	/**
	 * One character per tile, the first digit of its ordinal, so a 2 by 2 map that is all VISIBLE
	 * gives "2222".
	 */
	public String serialize()
	{
		return Stream.of(this.statusMap)
			.flatMap(Stream::of)
			.map(x -> "" + x.Char)
			.collect(Collectors.joining());
	}

	/**
	 * Keeps the current array size: a shorter string leaves the remaining tiles UNKNOWN and extra
	 * characters are ignored.
	 */
	public void deserialize(String str)
	{
		for (int i = 0; i < this.statusMap.length; ++i)
			this.statusMap[i] = i < str.length()
				? ExplorationStatus.fromChar(str.charAt(i))
				: ExplorationStatus.UNKNOWN;
	}
}
