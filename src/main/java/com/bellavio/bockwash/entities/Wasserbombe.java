/*
 * A falling water bomb that animates through 21 frames, spins, and records a trail through
 * WashingObj. Each active tick it tests the entities at its center, and only the first match
 * counts: a Bockl that accepts the wash, a colliding Droppable, or a hittable Vogel. Each match
 * triggers a splash aimed relative to the target. A landing splashes wide and is reported as a
 * miss. dark selects the red image set and is passed as the second hitWater argument.
 */
package com.bellavio.bockwash.entities;

import com.bellavio.bockwash.MediaLib;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.math.Misc2D;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public class Wasserbombe extends WashingObj
{
	protected boolean dark;
	protected double rotating;
	protected int frame;

	public Wasserbombe()
	{
		rotating = Misc.randomCenterRange(0.1);
		// frame runs from 0 to 20, and render divides it by 7 to pick images 0 to 2, or 3 to 5
		// when dark.
		frame = Misc.getRandomInt(21);
		setRotation(Misc2D.randomRotation());
		reibung = 0.0;
		gewicht = 2.5;
		setSize(30.0, 30.0);
		aufloeser = true;
	}

	public void setDark(boolean is)
	{
		dark = is;
	}

	@Override
	protected void onAufloeser()
	{
		super.onAufloeser();
		// A miss is reported only while the bomb is still active.
		if(isActive())
			_map.onHatMissed();
	}

	@Override
	protected void tick()
	{
		super.tick();

		// Once the bomb is no longer active, tick only drains the trail, one frame per tick.
		if(exists() && isActive())
		{
			addFrame(frame);

			if((++frame) >= 21)
				frame = 0;

			// falling
			if(!touchedGround)
			{
				// rotate
				setRotation(Misc2D.normalizeRotation(getRotation() + rotating));

				// hit?
				for(final Entity entity : _map.enumerateActiveEntsAt(centerPos))
				{
					if(entity instanceof Bockl)
					{
						final Bockl bo = (Bockl)entity;
						if(bo.tryWash(this))
						{
							// Adding pi points the splash away from the Bockl's center.
							splash(Misc2D.normalizeRotation(centerPos.getAngle(bo.centerPos) +
								Math.PI), 90);
							MediaLib.SoundWasserbombe.play(0.3f);
							break;
						}
					}
					else if(entity instanceof Droppable)
					{
						final Droppable da = (Droppable)entity;
						if(da.collides())
						{
							// The Droppable gets the reverse of the bomb's travel direction, while
							// the splash continues along that direction.
							da.hitWater(Misc2D.normalizeRotation(Math.atan2(vel.Y, vel.X) -
								Math.PI), dark);
							splash(Math.atan2(vel.Y, vel.X), 60);
							MediaLib.SoundWasserbombe.play(0.5f);
							break;
						}
					}
					else if(entity instanceof Vogel)
					{
						final Vogel vo = (Vogel)entity;
						if(vo.isHitable())
						{
							vo.hitWater(Misc2D.normalizeRotation(Math.atan2(vel.Y, vel.X) -
								Math.PI), centerPos, dark);
							splash(centerPos.getAngle(vo.centerPos) + Math.PI, 30);
							MediaLib.SoundWasserbombe.play(0.5f);
							break;
						}
					}
				}
			}
			// on the ground (270 degrees)
			else
			{
				splash(4.71238898038469, 130);
				MediaLib.SoundWasserbombe.play();
				_map.onHatMissed();
			}
		}
		else
			// fade
			drainFrame();
	}

	public void splash(double angle, double spawnAngleDegrees)
	{
		angle = Misc2D.normalizeRotation(angle);

		// fade
		doFade(1 + previousPositions.size());
		vel.mulSelf(0.3);

		// spawn particles
		int numWaters = 40;
		double spawnAngle = spawnAngleDegrees / 180 * Math.PI;
		// Forty drops share the cone evenly. A 90 degree splash gives 2.25 degree steps starting
		// at angle minus 45 degrees.
		double angleDif = numWaters > 1 ? spawnAngle / numWaters : 0.0;
		double halfAngle = spawnAngle / 2.0;
		for(final int i : getGame().prepareParticles(numWaters))
			_map.createObj(Particle.class).spawn(Particle.TYPE_WATER, centerPos, angle -
				halfAngle + angleDif * i, Misc.random(10.0));

		// spawn particle fetzen
		int numFetzen = 4;
		double fetzenSpawnAngle = spawnAngleDegrees / 180 * Math.PI;
		// Dividing by numFetzen minus one puts the first and last scraps on the cone edges. For 90
		// degrees with indexes 0 to 3, they sit at minus 45, minus 15, 15 and 45 degrees.
		double fetzenAngleDif = numFetzen > 1 ? fetzenSpawnAngle / (numFetzen - 1) : 0.0;
		double fetzenHalfAngle = fetzenSpawnAngle / 2.0;
		for (final int i : getGame().prepareParticles(numFetzen))
		{
			final Particle p = _map.createObj(Particle.class);
			p.init(dark ? Particle.TYPE_BOMBE_RED : Particle.TYPE_BOMBE);
			p.setRotation(Misc2D.randomRotation());
			p.setCenterPos(centerPos);
			p.setVelPolar(angle - fetzenHalfAngle + fetzenAngleDif * i, Misc.random(3.0));
			p.spawn();
		}
	}

	@Override
	public void render(final Graphics2D g)
	{
		g.drawImage(MediaLib.Img.bombe[frame / 7 + (dark ? 3 : 0)], 0, 0, null);
	}

	@Override
	protected void renderWithoutTransform(Graphics2D g)
	{
		if(showSlide)
		{
			final Composite c = g.getComposite();
			final AffineTransform t = g.getTransform();

			// Alpha rises from the oldest frame to the newest. Starting i at drainOffset keeps
			// each remaining frame at its earlier brightness while older frames are removed.
			int i = drainOffset;
			for(final PreviousPosition previousPosition : previousPositions)
			{
				g.translate(previousPosition.Position.X, previousPosition.Position.Y);
				// Rotates about 15,15, the center of the 30 by 30 body.
				g.rotate(previousPosition.Rotation, 15, 15);
				MiscAWT.setAlpha(g, 0.3f * fade * ((float)i / maxNumPreviousFrames));
				g.drawImage(MediaLib.Img.bombe[previousPosition.Frame / 7 + (dark ? 3 : 0)], 0,
					0, null);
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
