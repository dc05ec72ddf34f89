package com.bellavio.bockwash.ui;

import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Panel that can be drawn with a Color, so we can display a nice tooltip, for example, <i>above</i> the game.
 */
public class OverlayPanel extends JPanel
{

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The color this panel should use
	 */
	protected Color color;

	/**
	 * Constructor
	 * @param color The color this panel should use
	 * @param x Panel X
	 * @param y Panel Y
	 * @param w Panel Width
	 * @param h Panel Height
	 */
	public OverlayPanel(Color color, int x, int y, int w, int h)
	{
		super(null);

		this.color = color;

		setBounds(x, y, w, h);
		// Not opaque, so the area outside the rounded corners shows what lies beneath.
		setOpaque(false);
		// Insets for child components: 20 px at the top, 10 px on the other sides.
		setBorder(new EmptyBorder(20, 10, 10, 10));
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D)g;
		MiscAWT.setAA(g2d);
		
		g2d.setColor(color);
		// Fills the whole panel with a 20 px corner arc. super.paintComponent is not called, so
		// nothing else is painted behind it.
		g2d.fillRoundRect(0, 0, getWidth(), getHeight(), 20, 20);
	}
	
}
