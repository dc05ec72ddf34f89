/*
 * An invisible entity that keeps spawning zen birds. The first tick spawns one at once, and each
 * following bird waits for a random countdown of 100 to 499 ticks.
 */
package com.bellavio.bockwash.entities;

import com.bellavio.helpers.Misc;

import java.awt.Graphics2D;

public class ZenLogic extends Entity
{
	private int nextBird;

	@Override
	protected void tick()
	{
		super.tick();

		if(nextBird == 0)
		{
			final Vogel vogel = _map.createObj(Vogel.class);
			vogel.setupZenVogel();
			vogel.spawn();
			nextBird = 100 + Misc.getRandomInt(400);
		}
		else
			nextBird--;
	}

	@Override
	public void render(final Graphics2D g)
	{
		// nothing to do!
	}

	@Override
	public int getLayer()
	{
		return -1;
	}
}
