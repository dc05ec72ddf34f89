/*
 * Base for water projectiles that keep a trail of recent positions. addFrame records one per tick
 * and reuses the oldest record once maxNumPreviousFrames is reached, and drainFrame shrinks the
 * trail after activity ends. showSlide copies the slideFX setting at creation.
 */
package com.bellavio.bockwash.entities;

import com.bellavio.helpers.math.Vector2D;

import java.util.LinkedList;

public abstract class WashingObj extends PhysicObj
{
	protected boolean showSlide;

	protected int maxNumPreviousFrames = 10;
	/**
	 * Each drainFrame call raises this by one and lowers the trail cap by one, so a 10-frame trail
	 * empties after at most 10 calls. Subclasses start the trail alpha index at this value.
	 */
	protected int drainOffset = 0;
	protected final LinkedList<PreviousPosition> previousPositions = new LinkedList<PreviousPosition>();

	@Override
	protected void onCreated()
	{
		super.onCreated();

		showSlide = getGame().Settings.slideFX;
	}

	protected boolean drainFrame()
	{
		if(drainOffset < maxNumPreviousFrames)
		{
			drainOffset++;
			while(previousPositions.size() + drainOffset > maxNumPreviousFrames)
				previousPositions.removeFirst();
			return !previousPositions.isEmpty();
		}
		return false;
	}

	protected void addFrame(int variation)
	{
		PreviousPosition frame;
		if(previousPositions.size() < maxNumPreviousFrames)
			frame = new PreviousPosition();
		else
			frame = previousPositions.removeFirst();
		previousPositions.addLast(frame);

		frame.Position.put(getPos());
		frame.Rotation = getRotation();
		frame.Frame = variation;
	}

	protected static class PreviousPosition
	{
		public final Vector2D Position = new Vector2D();
		public double Rotation;
		public int Frame;
	}
}
