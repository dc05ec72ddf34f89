/*
 * Holds a position and a rotation; constructors copy coordinates into a final Vector2D, so the
 * position object itself is never replaced.
 */
package com.bellavio.helpers.math;

public class Pos2D 
{
	public final Vector2D Position = new Vector2D();
	public double Rotation;
	
	public Pos2D(double x, double y, double rot) 
	{
		Position.put(x, y);
		Rotation = rot;
	}
	
	public Pos2D(Vector2D pos, double rot) 
	{
		Position.put(pos);
		Rotation = rot;
	}
}
