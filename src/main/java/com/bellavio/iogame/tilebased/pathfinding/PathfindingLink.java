/*
 * One outgoing edge: the neighbouring tile and the cost of stepping onto it.
 */
package com.bellavio.iogame.tilebased.pathfinding;

public class PathfindingLink<T, C>
{
	public T ToTile;
	public C Cost;



	public PathfindingLink(T toTile, C cost)
	{
		this.ToTile = toTile;
		this.Cost = cost;
	}
}
