/*
 * One hose water segment that flies along its velocity, sprays loose drops, and records a trail
 * through WashingObj. Each tick it may switch to a random image, and once inactive it only drains
 * the trail. While active it faces its velocity and checks the entities at its center for a Bockl,
 * a Droppable or a Vogel. It returns after the first hit, so a hit tick does no spraying.
 */
package com.bellavio.bockwash.entities;

import com.bellavio.bockwash.BockWash;
import com.bellavio.bockwash.MediaLib;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.math.Misc2D;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public class WasserschlauchWasser extends WashingObj
{
	protected int nextWasser, variation, nextVariation;

	public WasserschlauchWasser()
	{
		reibung = 1.0;
		gewicht = 2.0;
		setSize(5, 5);
		aufloeser = true;
		variation = Misc.getRandomInt(MediaLib.Img.schlauchwasser.length);
		setFadeIn(10);
	}

	@Override
	protected void init(final boolean load)
	{
		// Aligns the segment with its launch velocity before the base init runs.
		setRotation(vel.getAngle());
		super.init(load);
	}

	@Override
	protected void tick()
	{
		// update
		super.tick();

		// nextVariation starts at 0, so the first tick already picks a new image, and after that
		// the image changes every 10 ticks.
		if(--nextVariation <= 0)
		{
			nextVariation = 10;
			variation = Misc.getRandomInt(MediaLib.Img.schlauchwasser.length);
		}

		if(!isActive())
		{
			// fade
			drainFrame();
			return;
		}

		addFrame(variation);

		// falling
		if(!touchedGround)
		{
			// calc angle
			setRotation(vel.getAngle());

			// hit?
			for(final Entity entity : _map.enumerateActiveEntsAt(centerPos))
			{
				if(entity instanceof Bockl)
				{
					final Bockl bo = (Bockl)entity;
					if(bo.tryWash(this))
					{
						splash(centerPos.getAngle(entity.centerPos) + Math.PI, 90);
						return;
					}
				}
				else if(entity instanceof Droppable)
				{
					final Droppable da = (Droppable)entity;
					if(da.collides())
					{
						da.hitWater(Misc2D.normalizeRotation(Math.atan2(vel.Y, vel.X) -
							Math.PI), false);
						splash(Math.atan2(vel.Y, vel.X), 60);
						return;
					}
				}
				else if(entity instanceof Vogel)
				{
					final Vogel vo = (Vogel)entity;
					if(vo.isHitable())
					{
						vo.hitWater(Misc2D.normalizeRotation(Math.atan2(vel.Y, vel.X) -
							Math.PI), centerPos, false);
						splash(centerPos.getAngle(entity.centerPos) + Math.PI, 30);
						return;
					}
				}
			}
		}
		else
			// on the ground (270 degrees)
			splash(4.71238898038469, 130);

		// spray?
		if(nextWasser <= 0)
		{
			// A landing segment still reaches this spray step, unlike a hit. A drop appears with a
			// probability taken from the particle setting through volFloat, and the next check
			// comes after 2 to 6 ticks.
			if(Misc.random(1.0) < BockWash.volFloat(getGame().Settings.particles))
				_map.createObj(Particle.class).spawn(Particle.TYPE_WATER, -2, centerPos,
					getRotation() + Misc.randomCenterRange(1.0), 1.0 + Misc.random(2.0));
			nextWasser = 2 + Misc.getRandomInt(5);
		}
		else
			nextWasser--;
	}

	public void splash(double angle, final double spawnAngleDegrees)
	{
		MediaLib.SoundWasserschlauchHit.play((float)Misc.random(0.1));

		angle = Misc2D.normalizeRotation(angle);

		// fade
		doFade(5);

		// spawn particles
		final int numWaters = 10;
		final double spawnAngle = spawnAngleDegrees / 180 * Math.PI;
		// Dividing by numWaters minus one puts the ten drops on both cone edges. A 90 degree cone
		// gives 10 degree steps from angle minus 45 to angle plus 45.
		final double angleDif = numWaters > 1 ? spawnAngle / (numWaters - 1.0) : 0.0;
		final double halfAngle = spawnAngle / 2.0;
		for(final int i : getGame().prepareParticles(numWaters))
			_map.createObj(Particle.class).spawn(Particle.TYPE_WATER, centerPos, angle -
				halfAngle + angleDif * i, Misc.random(10.0));
	}

	@Override
	public void render(final Graphics2D g)
	{
		// The streak length is 5 plus twice the speed, capped at 25, so speed 4 gives 13.
		int len = 5 + (int)(vel.getLength() * 2);
		if(len > 25)
			len = 25;

		// Copies the rightmost len columns of the source's 25 by 8 area into a destination ending
		// at x 5, so a faster segment shows a longer tail behind its front.
		g.drawImage(MediaLib.Img.schlauchwasser[variation], 5 - len, -2, 5,
			6, 25 - len, 0,
			25,
			8, null);
	}

	@Override
	protected void renderWithoutTransform(Graphics2D g)
	{
		if(showSlide)
		{
			final Composite c = g.getComposite();
			final AffineTransform t = g.getTransform();

			int i = drainOffset;
			for(final PreviousPosition previousPosition : previousPositions)
			{
				g.translate(previousPosition.Position.X, previousPosition.Position.Y);
				g.rotate(previousPosition.Rotation);
				MiscAWT.setAlpha(g, 0.3f * fade * ((float)i / maxNumPreviousFrames));
				g.drawImage(MediaLib.Img.schlauchwasser[previousPosition.Frame], -22, -2, null);
				g.setTransform(t);

				i++;
			}
			g.setComposite(c);
		}
	}

	@Override
	public int getLayer()
	{
		return LAYER_PROJEKTILE;
	}
}
