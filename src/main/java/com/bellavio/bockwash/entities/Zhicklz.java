/*
 * A figure at a fixed position with two independent animation tracks. Track one idles, wobbles
 * from time to time, and cheers when freu runs. Track two plays only after onGoodShot and returns
 * to waiting when it is done. render draws aniFrame1 from the first four images and aniFrame2 from
 * index 4 onward.
 */
package com.bellavio.bockwash.entities;

import com.bellavio.bockwash.MediaLib;
import com.bellavio.helpers.Misc;

import java.awt.Color;
import java.awt.Graphics2D;

/** Zhicklz! */
public class Zhicklz extends Entity
{
	private static final Color COLOR_GOODSHOT = new Color(240, 240, 220);
	private static final Color COLOR_WASHED = new Color(230, 230, 150);

	private static final int STATE_WAIT = 0;
	private static final int STATE_HJUFWACKL = 1;
	private static final int STATE_FREU = 2;

	protected int state1 = STATE_WAIT, state2 = STATE_WAIT, counter1, counter2, wackl1, wackl2,
		aniFrame1, aniFrame2;

	public Zhicklz()
	{
		setSize(100, 110);

		setPos(315, 476);
	}

	@Override
	protected void tick()
	{
		super.tick();

		// In zen mode a random roll each tick can trigger a cheer without any event.
		if(_map.isZen() && Misc.randomBool(800))
			freu();

		switch(state1)
		{
			case STATE_WAIT:
				aniFrame1 = 0;
				// counter1 starts at 0, so the very first tick begins a wobble.
				counter1--;
				if(counter1 <= 0)
				{
					state1 = STATE_HJUFWACKL;
					// A wackl1 of 0 to 2 means one to three 40-tick cycles, since the state ends
					// only once the value drops below zero.
					wackl1 = Misc.getRandomInt(3);
					counter1 = 0;
				}
				break;

			case STATE_HJUFWACKL:
				counter1++;
				if(counter1 >= 40)
				{
					counter1 = 0;
					wackl1--;
					if(wackl1 < 0)
					{
						state1 = STATE_WAIT;
						counter1 = 300 + Misc.getRandomInt(180);
						break;
					}
				}
				else
				{
					// Over one 40-tick cycle the frames run 0, 1, 0, 2 in 10-tick steps.
					aniFrame1 = counter1 / 10;
					if(aniFrame1 == 2)
						aniFrame1 = 0;
					else if(aniFrame1 == 3)
						aniFrame1 = 2;
				}
				break;

			case STATE_FREU:
				counter1++;
				if(counter1 >= 40)
				{
					counter1 = 0;
					wackl1--;
					if(wackl1 < 0)
					{
						state1 = STATE_WAIT;
						counter1 = 300 + Misc.getRandomInt(180);
						break;
					}
				}
				else
				{
					// The cheer maps the four 10-tick steps to frames 0, 3, 1, 3.
					aniFrame1 = counter1 / 10;
					if(aniFrame1 == 1)
						aniFrame1 = 3;
					else if(aniFrame1 == 2)
						aniFrame1 = 1;
				}
				break;
		}

		switch(state2)
		{
			case STATE_WAIT:
				aniFrame2 = 0;
				break;

			case STATE_HJUFWACKL:
				counter2++;
				if(counter2 >= 40)
				{
					counter2 = 0;
					wackl2--;
					if(wackl2 < 0)
					{
						state2 = STATE_WAIT;
						break;
					}
				}
				else
				{
					aniFrame2 = counter2 / 10;
					if(aniFrame2 == 3)
						aniFrame2 = 1;
				}
				break;

			case STATE_FREU:
				// A cheer state on track two drops straight back to waiting.
				state2 = STATE_WAIT;
				break;

		}
	}

	public void onBocklSauber()
	{
		freu();

		final UIText text = _map.createObj(UIText.class);
		text.setText(getGame().Strings.getJa(), COLOR_WASHED, false);
		text.setCenterPos(centerPos.X, centerPos.Y - 50);
		text.spawn();
	}

	private void freu()
	{
		state1 = STATE_FREU;
		counter1 = 0;
		MediaLib.playZhick();
	}

	public void onGoodShot()
	{
		state2 = STATE_HJUFWACKL;
		counter2 = 0;

		final UIText text = _map.createObj(UIText.class);
		text.setText(getGame().Strings.getTreffer(), COLOR_GOODSHOT, false);
		text.setCenterPos(centerPos.X + 40, centerPos.Y - 70);
		text.spawn();
	}

	@Override
	public void render(final Graphics2D g)
	{
		g.drawImage(MediaLib.Img.zhicklz[aniFrame1], 0, 0, null);
		g.drawImage(MediaLib.Img.zhicklz[4 + aniFrame2], 0, 0, null);
	}

	@Override
	public int getLayer()
	{
		return 0;
	}
}
