/*
 * One changed tile in a visibility delta: its position, the caller's data for it and its status.
 */
package com.bellavio.iogame.tilebased;

public class VisibleTile<T>
{
	public int X;

	public int Y;

	public T Terrain;

	public ExplorationStatus Status;



	public VisibleTile(int x, int y, T terrain, ExplorationStatus status)
	{
		this.X = x;
		this.Y = y;
		this.Terrain = terrain;
		this.Status = status;
	}
}
