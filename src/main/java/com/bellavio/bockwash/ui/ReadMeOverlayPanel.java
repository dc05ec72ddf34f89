/*
 * Draws a pulsing speech-bubble hint with two localized lines and a tail pointing right. Each tick
 * while visible advances a 40-step phase that recolors the text and fill, then repaints.
 * paintComponent draws the bubble from those colors and from the strings the localizer binds.
 */
package com.bellavio.bockwash.ui;

import com.bellavio.bockwash.MediaLib;
import com.bellavio.helpers.game.ITickable;
import com.bellavio.helpers.localizer.ILocalizer;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * The [click me / Read me] tooltip.
 */
public class ReadMeOverlayPanel extends JPanel implements ITickable
{

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 1L;

	protected int tick;
	protected int realTick;
	
	protected Color color;
	protected Color textColor;
	
	protected final int[] xPoints;
	protected final int[] yPoints;
	protected final int[] xPoints2;
	protected final int[] yPoints2;

	protected String clickMe;
	protected String readMe;
	
	public ReadMeOverlayPanel(ILocalizer localizer)
	{
		super(null);
		
		setBounds(100, 500, 300, 80);
		setOpaque(false);
		
		xPoints = new int[3];
		yPoints = new int[3];
		// This is the outer tail triangle, with its tip at x 300. The inner one in xPoints2 is
		// inset by 3 to 5 pixels, so the black fill shows as an outline around it.
		xPoints[0] = 240;
		yPoints[0] = 20;
		xPoints[1] = 240;
		yPoints[1] = 60;
		xPoints[2] = 300;
		yPoints[2] = 40;
		
		xPoints2 = new int[3];
		yPoints2 = new int[3];
		xPoints2[0] = 240;
		yPoints2[0] = 23;
		xPoints2[1] = 240;
		yPoints2[1] = 57;
		xPoints2[2] = 295;
		yPoints2[2] = 40;
		
		localizer.bind("_ClickMe", x -> clickMe = x);
		localizer.bind("_ReadMe", x -> readMe = x);

		setFont(MediaLib.Fonts.Button);
		
		textColor = Color.BLACK;
		color = Color.WHITE;
		tick = 30;
	}
	
	@Override
	public boolean tick()
	{
		if(!isVisible())
		{
			return false;
		}

		realTick++;
		// realTick is reset to 0 on every call, so each visible tick advances the phase.
		if(realTick == 1)
		{
			realTick = 0;
		}
		
		if(realTick == 0)
		{
			// 20 * 2
			tick++;
			if(tick == 40)
			{
				tick = 0;
			}
			
			// c spans 0 to 255 over one sine period. Tick 10 gives c 255: red text on (255, 230,
			// 204). Tick 30 gives c 0: black text on white, matching the start state.
			int c = (int)(127.5 * (1.0 + Math.sin(tick/20.0 * Math.PI)));
			textColor = new Color(c, 0, 0);
			color = new Color(255, 255 - c / 10, 255 - c / 5);
			repaint();
		}
		
		return true;
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D)g;
		MiscAWT.setAA(g2d);

		g2d.setColor(Color.BLACK);
		g2d.fillRoundRect(0, 0, 250, 80, 22, 22);
		g2d.fillPolygon(xPoints, yPoints, xPoints.length);
		
		g2d.setColor(color);
		g2d.fillRoundRect(3, 3, 244, 74, 18, 18);
		g2d.fillPolygon(xPoints2, yPoints2, xPoints2.length);

		g2d.setColor(textColor);
		g2d.setFont(MediaLib.Fonts.Button);
		MiscAWT.drawShadowedCenteredString(clickMe, 0, 0, 250, 60, g2d);

		g2d.setFont(MediaLib.Fonts.Options);
		MiscAWT.drawShadowedCenteredString(readMe, 0, 40, 250, 40, g2d);
	}

}
