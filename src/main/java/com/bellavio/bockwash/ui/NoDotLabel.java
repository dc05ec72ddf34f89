package com.bellavio.bockwash.ui;

import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * JLabel without 'The Dot' (source of all evil)
 */
public class NoDotLabel extends JLabel
{

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * X offset of label
	 */
	private final int offX;
	
	/**
	 * Y offset of label
	 */
	private final int offY;

	/**
	 * Constructor
	 * @param offX The X offset for drawing the Label (due to text drawn offset)
	 * @param offY The Y offset for drawing the Label (due to text drawn offset)
	 */
	public NoDotLabel(int offX, int offY)
	{
		super();
		// Keeps Swing from rendering text that starts with <html> as markup.
		MiscAWT.disableHTML(this);
		this.offX = offX;
		this.offY = offY;
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D)g;
		MiscAWT.setAA(g2d);
		
		// Draws the text itself instead of calling the JLabel painter, so the text is never
		// shortened to fit the label. LEFT, LEADING and TRAILING all fall to the default case.
		switch(getHorizontalAlignment())
		{
		case SwingConstants.CENTER:
		{
			MiscAWT.drawCenteredString(getText(), offX, offY, getWidth(), getHeight(), g);
			break;
		}
		case SwingConstants.RIGHT:
		{
			int width = g2d.getFontMetrics().stringWidth(getText());
			// Right-aligns by measured width. E.g. a 200 px label with 80 px of text starts at
			// offX + 120.
			MiscAWT.drawVerticalCenteredString(getText(), offX + (getWidth() - width), offY, getHeight(), g);
			break;
		}
		default:
		{
			MiscAWT.drawVerticalCenteredString(getText(), offX, offY, getHeight(), g);
			break;
		}
		}
	}
	
}
