package com.bellavio.bockwash.ui;

import com.bellavio.bockwash.MediaLib;
import com.bellavio.helpers.localizer.ILocalizer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A special panel used in the options menu as a "group" container
 */
public class Fieldset extends JPanel
{

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 1L;

	// When set, the border is not painted in a fixed region at the top
	public boolean special = false;

	public Fieldset(ILocalizer translator, String title, int x, int y, int w, int h)
    {
        super(null);
        
        setOpaque(false);
        setBounds(x, y, w, h);
        // Two-pixel black line border. The title text comes from the translator binding below, so
        // title is a localization key, not display text.
        TitledBorder tb = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
        translator.bind(title, tb::setTitle);
        tb.setTitleFont(MediaLib.Fonts.OptionsFieldset);
        tb.setTitleColor(Color.BLACK);
        setBorder(tb);
    }

	@Override
	public void paintBorder(Graphics g)
	{
		if(special)
		{
			// Excludes a 160x25 strip at x 190..350 along the top edge from the clip, so neither
			// the line border nor the title is painted there while special is set.
			Rectangle rect = new Rectangle(190, 0, 160, 25);
			Area area = new Area(g.getClip());
			area.subtract(new Area(rect));
			g.setClip(area);
		}
		// Paints with the reduced clip when special is set, otherwise with the unchanged clip.
		super.paintBorder(g);
	}

}
