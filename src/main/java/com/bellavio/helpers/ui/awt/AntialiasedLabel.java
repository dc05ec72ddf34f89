/*
 * Sets both antialiasing rendering hints on the graphics, then hands off to the standard label
 * painting.
 */
package com.bellavio.helpers.ui.awt;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

/**
 * A JLabel whose text is drawn antialiased.
 */
public class AntialiasedLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The hints must be set before this call, because the text is drawn inside it.
		super.paintComponent(g2);
	}
}
