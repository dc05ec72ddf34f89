/*
 * Swing panel that paints by delegating to an IRenderSource. Each paint applies quality hints,
 * runs the preRender hook, has the source render the scene and reports the elapsed time back to
 * it, then restores the original transform.
 */
package com.bellavio.io2d.entitysystem;

import com.bellavio.helpers.Stopwatch;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.io2d.awt.IRenderSource;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.JPanel;

public class DrawScreen extends JPanel {
	private static final long serialVersionUID = 1L;

	private IRenderSource renderSource;
	private boolean antialiasing = true;
	private boolean _hqRender = false; // HighQuality rendering

	public DrawScreen() {
		super(null);
		setOpaque(true);
	}

	/**
	 * Must be set before the first paint, because paintComponent calls the source without a null
	 * check.
	 */
	public void setRenderSource(IRenderSource renderSource) {
		this.renderSource = renderSource;
	}

	public void setAntialiasing(boolean antialiasing) {
		this.antialiasing = antialiasing;
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		long sw_render = Stopwatch.start();
		Graphics2D g = (Graphics2D) graphics;
		AffineTransform t = g.getTransform();

		// High-quality mode takes precedence, and antialiasing is then not set separately.
		if(_hqRender)
			MiscAWT.setBestQuality(g);
		else if(antialiasing)
			MiscAWT.setAA(g);

		preRender(g);

		renderSource.renderScene(g);
		// The reported time covers hint setup, preRender and renderScene.
		renderSource.setRenderTime(Stopwatch.getMillis(sw_render));

		// Restoring the saved transform keeps the scene's translations or scaling from affecting
		// later Swing painting on the same Graphics.
		g.setTransform(t);
	}

	protected void preRender(Graphics2D g) {}

	public void setHQRender(boolean value) {
		_hqRender = value;
	}
}
