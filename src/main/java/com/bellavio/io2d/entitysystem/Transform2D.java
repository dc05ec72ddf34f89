/*
 * Mutable per-entity pose state: the current Pos2D, the tick-start snapshot, deltas since that
 * snapshot, an interpolation switch, and flags for whether position and rotation have been set.
 */
package com.bellavio.io2d.entitysystem;

import com.bellavio.helpers.math.Pos2D;
import com.bellavio.helpers.math.Vector2D;

public class Transform2D {
	public final Vector2D oldPos = new Vector2D();
	public final Vector2D deltaPos = new Vector2D();
	public double oldRotation, rotationSegment;
	protected final Pos2D Pos2D = new Pos2D(0,0,0);

	public boolean interpolated = true;
	protected boolean positionSet = false;
	protected boolean rotationSet = false;
}
