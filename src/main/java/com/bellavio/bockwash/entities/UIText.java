/*
 * UIText is floating text on the UI layer. setText renders the text once into an image sized for
 * the current map scale. Each tick the text drifts upward and spins by drift, and it starts a
 * 120-tick fade once its 130-tick time to live runs out while active. The image is rebuilt on
 * screen resize and released on unload.
 */
package com.bellavio.bockwash.entities;

import com.bellavio.bockwash.MediaLib;
import com.bellavio.helpers.MiscImg;
import com.bellavio.helpers.math.Misc2D;
import com.bellavio.helpers.math.Vector2D;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class UIText extends Entity {
	
	private BufferedImage prerender;
	private Font font;
	private String _text;
	private Color _color;
	
	private int ttl;
	private double drift, antiscale;
	
	private static final int WIDTH=200, HEIGHT=50;
	private final Vector2D helper=new Vector2D();

	public UIText() {
		setSize(1d, 1d);
	}
	
	public void setText(String text, Color color, boolean big) {
		_text=text;
		_color=color;
		font=big?MediaLib.Fonts.UITextBig:MediaLib.Fonts.UIText;
		ttl=130;
		setFadeIn(30);
		// _map has to be set before setText is called, because the image is sized from its scale.
		prerender(_map.getScale());
	}
	
	private void prerender(double scale) {
		cleanUp();
		
		antiscale=1d/scale;
		
		// With a scale of 2 the image is 400x100, and antiscale is 0.5. render shrinks it by that
		// amount, so it shows at pixel resolution while keeping its 200x50 logical size.
		prerender=MiscImg.createImage((int)(WIDTH*scale), (int)(HEIGHT*scale));
		Graphics2D g=prerender.createGraphics();
		g.scale(scale, scale);
		
		if (getGame().Settings.antialiasing) {
			MiscAWT.setAA(g);
		}

		renderText(g);
		g.dispose();
	}
	
	private void renderText(Graphics2D g) {
		g.setFont(font);
		g.setColor(_color);
		MiscAWT.drawShadowedCenteredString(_text, 0, 0, WIDTH, HEIGHT, g);
	}
	
	@Override
	protected void tick() {
		super.tick();
		
		if (fadeIn>0) --fadeIn;
		
		setRotation(Misc2D.normalizeRotation(getRotation()+drift));
		// The 0.1 step points up in the text's own frame, so a nonzero drift curves the path. The
		// extra 0.4 always points straight up.
		helper.put(0d, -0.1d);
		helper.rotateSelf(getRotation());
		Vector2D pos=getPos();
		pos.addSelf(helper);
		pos.Y-=0.4d;
		setPos(pos.X, pos.Y);
		
		if (isActive()) {
			--ttl;
			// The fade begins only after ttl counts down while the text is active.
			if (ttl<=0) doFade(120);
		}
	}
	
	@Override
	public void onScreenResize(double scale) {
		super.onScreenResize(scale);
		prerender(scale);
	}
	
	@Override
	protected void unload() {
		super.unload();
		cleanUp();
	}
	
	private void cleanUp() {
		if (prerender!=null) {
			prerender.flush();
			prerender=null;
		}
	}
	
	@Override
	public void render(Graphics2D g) {
		if (prerender!=null) {
			g.scale(antiscale, antiscale);
			g.drawImage(prerender, prerender.getWidth()/-2, prerender.getHeight()/-2, null);
		}
	}
	
	@Override
	public int getLayer() { return LAYER_UI; }

	public void setDrift(double d) {
		drift=d;
	}
}
