/*
 * A label that draws its text centered with a shadow in place of JLabel's normal rendering, with
 * HTML disabled; the localizer constructor binds a key to setText.
 */
package com.bellavio.bockwash.ui;

import com.bellavio.helpers.localizer.ILocalizer;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

/**
 * Label with shadow (there is <i>nothing</i> this game lacks. Nothing...)
 */
public class ShadowLabel extends JLabel
{

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 1L;
	
	public ShadowLabel()
	{
		super();
		
		MiscAWT.disableHTML(this);
	}
	
	public ShadowLabel(ILocalizer localizer, String text)
	{
		this();
		localizer.bind(text, this::setText);
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2D = (Graphics2D)g;
		MiscAWT.setAA(g2D);
		MiscAWT.drawShadowedCenteredString(getText(), 0, 0, getWidth(), getHeight(), g2D);
	}
	
	@Override
	public void setText(String text)
	{
		// Repaints after each change so the custom-painted text is refreshed.
		super.setText(text);
		repaint();
	}
	
}
