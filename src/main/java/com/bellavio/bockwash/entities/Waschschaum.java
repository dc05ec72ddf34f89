/*
 * A foam blob from a bursting WaschmittelBox. While airborne it faces its velocity and offers
 * itself to the Bockl entities at its center, and the first one that accepts ends its flight.
 * setup has to run before spawning, because splash dereferences the counter it stores.
 */
package com.bellavio.bockwash.entities;

import com.bellavio.bockwash.MediaLib;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Mutable;

import java.awt.Graphics2D;

public class Waschschaum extends PhysicObj implements Seifable
{
	protected int variation;
	protected boolean _byPlayer2;

	private Mutable<Integer> _ach_tripleseifChecker;

	public Waschschaum()
	{
		reibung = 0.3;
		gewicht = 2.0;
		setSize(1, 1);
		variation = Misc.getRandomInt(4);
		setFadeIn(30);
	}

	@Override
	public boolean isFromPlayer2()
	{
		return _byPlayer2;
	}

	public void setup(Mutable<Integer> ach_tripleseifChecker, boolean byPlayer2)
	{
		_ach_tripleseifChecker = ach_tripleseifChecker;
		_byPlayer2 = byPlayer2;
	}

	@Override
	protected void tick()
	{
		// update
		super.tick();

		if(isActive())
		{
			if(!touchedGround)
			{
				// calc angle
				setRotation(vel.getAngle());

				// hit?
				for(final Bockl bo : _map.enumerateActiveEntsAt(Bockl.class, centerPos))
                {
                    if(bo.trySeifing(this))
                    {
						splash(true);
                        break;
                    }
                }
			}
			else
				splash(false);
		}
	}

	public void splash(boolean hitBock)
	{
		// A ground landing nulls the shared counter, which blocks the achievement for the sibling
		// blobs. A hit counts down only while the counter is non-null. For example, three hits
		// take it from 3 to 0 and unlock it, while hit, miss, hit leaves it null.
		if(!hitBock)
			_ach_tripleseifChecker.Value = null;
		else if(_ach_tripleseifChecker.Value != null)
		{
			_ach_tripleseifChecker.Value--;
			if(_ach_tripleseifChecker.Value == 0)
				getAchievementsMgr().Ach_Tripleseif.unlock();
		}

		doFade(10);
		// Cuts the blob to 30 percent speed while it fades.
		vel.mulSelf(0.3);
	}

	@Override
	public void render(final Graphics2D g)
	{
		g.drawImage(MediaLib.Img.partikel2[25 + variation], -19, -19, null);
	}

	@Override
	public int getLayer()
	{
		return LAYER_WASCHM;
	}
}
