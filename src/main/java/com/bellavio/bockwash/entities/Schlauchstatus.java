/*
 * Schlauchstatus is a UI gauge at (20,20) that draws a filled portion from the bottom up. It fades
 * in over 60 ticks while the level is nonzero and fades out when the level is 0.
 */
package com.bellavio.bockwash.entities;

import com.bellavio.bockwash.MediaLib;

import java.awt.Graphics2D;

public class Schlauchstatus extends Entity {
	protected int length;
	
	public Schlauchstatus() {
		setSize(300d, 50d);
		setPos(20d, 20d);
		maxFade=60; fading=maxFade;
		length=0;
		fade=0f;
	}
	
	@Override
	protected void tick() {
		if (length==0) {
			if (fading<maxFade) ++fading;
		} else {
			if (fading>0) --fading;
		}
		fade=1f-((float)fading/maxFade);
	}
	
	public void setFullness(double fullness) {
		// The fraction is turned into a pixel height: a fullness of 0.5 gives 150, and render then
		// draws source rows 150 to 300.
		length=(int)Math.ceil(300d*fullness);
	}
	
	@Override
	public void render(Graphics2D g) {
		g.drawImage(MediaLib.Img.schlauchstatus[0], 0, 0, null);
		g.drawImage(MediaLib.Img.schlauchstatus[1], 0, 300-length, 50, 300, 0, 300-length, 50, 300, null);
	}
	
	@Override
	public int getLayer() { return LAYER_UI; }
}
