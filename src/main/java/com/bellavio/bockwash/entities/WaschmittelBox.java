/*
 * A detergent box that bursts into foam, powder and paper scraps when water hits it, when it
 * lands, or when a Bockl at its center accepts it. hitWater and onDrop store the causing player in
 * _byPlayer2, and a spread burst hands that flag to the three foam blobs it spawns. tick spins the
 * box by rotating each frame and, while it is active, checks for ground contact and for a Bockl.
 */
package com.bellavio.bockwash.entities;

import com.bellavio.bockwash.MediaLib;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.math.Misc2D;

import java.awt.Color;
import java.awt.Graphics2D;

public class WaschmittelBox extends Droppable implements Seifable
{

	private static final Color COLOR_WOW = new Color(100, 100, 255);

	protected double rotating;
	protected int type;
	private boolean _byPlayer2;

	public WaschmittelBox()
	{
		reibung = 1.0;
		gewicht = 1.0;
		setSize(50, 50);
		// Picks one of three images, and render indexes MediaLib.Img.waschmittel with it, so that
		// array needs at least three entries.
		type = Misc.getRandomInt(3);
	}

	@Override
	public boolean isFromPlayer2()
	{
		return _byPlayer2;
	}

	@Override
	public void hitWater(double angle, boolean byPlayer2)
	{
		_byPlayer2 = byPlayer2;

		// hit
		super.hitWater(angle, byPlayer2);
		burstBox(angle, true, false);

		_map.onGoodShot();
	}

	public void burstBox(double angle, boolean spread, boolean ground)
	{
		// A landed box fades over 120 instead of 10.
		doFade(ground ? 120 : 10);

		// A box carried by a Vogel is detached from it, so only a free-flying box shows the wow
		// text and unlocks the airburst achievement on a spread burst.
		if(myVogel != null)
		{
			myVogel.loseBox();
			myVogel = null;
		}
		else if(spread)
		{
			// wow
			final UIText text = _map.createObj(UIText.class);
			text.setText(getGame().Strings.getWow(), COLOR_WOW, false);
			text.setCenterPos(centerPos.X, centerPos.Y);
			text.spawn();
			
			getAchievementsMgr().Ach_Airburst.unlock();
		}

		if(spread)
		{
			MediaLib.SoundWaschpulverPop.play();

			// fly
			final Mutable<Integer> ach_tripleseifChecker = new Mutable<Integer>(3);
			for(int i = 0; i < 3; i++)
			{
				final Waschschaum ws = _map.createObj(Waschschaum.class);
				ws.setup(ach_tripleseifChecker, _byPlayer2);
				ws.setCenterPos(centerPos.X, centerPos.Y);
				// With i from 0 to 2, the blobs leave at angle minus 2, angle, and angle plus 2
				// radians, and the doubled cosine widens their horizontal speed.
				final double myAn = angle + (i - 1) * 2;
				ws.setVel(Math.cos(myAn) * 2.0, Math.sin(myAn));
				ws.spawn();
			}
		}

		// spawn particles
		int numPulver = 40;
		double spawnAngleDegrees = 100;
		if(spread)
		{
			spawnAngleDegrees = 360;
		}
		final double spawnAngle = spawnAngleDegrees / 180 * Math.PI;
		final double halfAngle = spawnAngle / 2.0;
		for(int i = getGame().getNumParticles(numPulver); i > 0; i--)
			_map.createObj(Particle.class).spawn(Particle.TYPE_PULVER, centerPos.X -
				5 + Misc.getRandomInt(10), centerPos.Y - 5 + Misc.getRandomInt(10), angle +
				halfAngle * Misc.randomCenterRange(2.0), Misc.random(1.5));

		// spawn particle fetzen
		if(!ground)
		{
			int numFetzen = 5;
			double fetzenAngleDegrees = 360.0;
			if(spread)
			{
				fetzenAngleDegrees = 360;
			}
			final double addAngle = Misc2D.randomRotation();

			final double fetzenSpawnAngle = fetzenAngleDegrees / 180 * Math.PI;
			// Five scraps over 360 degrees give 72 degree steps, starting 180 degrees before angle
			// plus the random addAngle.
			final double angleDif = numFetzen > 1 ? fetzenSpawnAngle / numFetzen : 0.0;
			final double fetzenHalfAngle = fetzenSpawnAngle / 2.0;
			for(final int i : getGame().prepareParticles(numFetzen))
			{
				_map.createObj(Particle.class)
					.spawn(Particle.TYPE_FETZEN, i, centerPos.X - 5.0 + Misc.getRandomInt(10), centerPos.Y -
						5.0 + Misc.getRandomInt(10), addAngle + angle - fetzenHalfAngle +
						angleDif * i, Misc.random(4.0));
			}
		}
		else
			MediaLib.SoundWaschpulverDropped.play();
	}

	@Override
	protected void tick()
	{
		// update
		super.tick();

		setRotation(Misc2D.normalizeRotation(getRotation() + rotating));

		if(isActive())
		{
			// drop (270 degrees)
			if(touchedGround)
			{
				rotating *= 0.2;
				burstBox(4.71238898038469, false, true);
			}

			// in my hand?
			for(final Bockl bo : _map.enumerateActiveEntsAt(Bockl.class, centerPos))
			{
				// Stops at the first Bockl that accepts the box, so it bursts at most once per
				// tick.
				if(bo.trySeifing(this))
				{
					burstBox(4.71238898038469, false, false);
					break;
				}
			}
		}
	}

	@Override
	public void render(final Graphics2D g)
	{
		g.drawImage(MediaLib.Img.waschmittel[type], 0, 0, null);
	}

	@Override
	public int getLayer()
	{
		return LAYER_WASCHM;
	}

	@Override
	public void onDrop(double x, double y, boolean byPlayer2)
	{
		_byPlayer2 = byPlayer2;

		super.onDrop(x, y, byPlayer2);
		// tick adds this random spin to the rotation every frame.
		rotating = Misc.randomCenterRange(0.2);
	}
}
