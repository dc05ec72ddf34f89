/*
 * Builds a flat, bevel-bordered button that plays the click sound on every press. All constructors
 * funnel into the seven-argument one that takes text, image, bounds and an ActionListener. The
 * localizer variants first build through that chain and then bind the text key, so translated text
 * replaces it. The border is refreshed from the button model on each change: lowered while armed,
 * raised otherwise.
 */
package com.bellavio.bockwash.ui;

import com.bellavio.bockwash.MediaLib;
import com.bellavio.helpers.localizer.ILocalizer;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * Button that plays Click sound
 */
public class GameButton extends JButton
{

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 1L;

	private static final Border BORDER_NORMAL = BorderFactory.createBevelBorder(BevelBorder.RAISED, Color.GRAY, Color.DARK_GRAY);
	private static final Border BORDER_PRESSED = BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.GRAY, Color.DARK_GRAY);
	
	public GameButton()
	{
		this("", null);
	}

	public GameButton(ILocalizer translator, String text, Runnable rbExt)
	{
		this(text, rbExt);
		translator.bind(text, this::setText);
	}
	
	public GameButton(String text, Runnable rbExt)
	{
		this(text, 0, 0, 0, 0, rbExt);
	}
	
	public GameButton(ILocalizer translator, String text, int x, int y, int w, int h, Runnable rbExt)
	{
		this(text, x, y, w, h, rbExt);
		translator.bind(text, this::setText);
	}

	public GameButton(String text, int x, int y, int w, int h, Runnable rbExt)
	{
		// A null Runnable stays null rather than being wrapped, so the master constructor
		// registers no extra listener.
		this(text, x, y, w, h, rbExt == null ? null : e -> rbExt.run());
	}

	public GameButton(String text, int x, int y, int w, int h)
	{
		// The cast picks the ActionListener overload; a bare null would match both the Runnable
		// and the ActionListener versions.
		this(text, x, y, w, h, (ActionListener)null);
	}
	
	public GameButton(String text, int x, int y, int w, int h, ActionListener rbExt)
	{
		this(text, null, x, y, w, h, rbExt);
	}

	public GameButton(ILocalizer translator, String text, int x, int y, int w, int h, ActionListener rbExt)
	{
		this(text, x, y, w, h, rbExt);
		translator.bind(text, this::setText);
	}

	public GameButton(BufferedImage image, int x, int y, int w, int h, ActionListener rbExt)
	{
		this(null, image, x, y, w, h, rbExt);
	}
	
	public GameButton(String text, BufferedImage image, int x, int y, int w, int h, ActionListener rbExt)
	{
		super();
		
		if(rbExt != null)
		{
			addActionListener(rbExt);
		}
		
		if(text != null)
		{
			setText(text);
		}

		if(image != null)
		{
			setIcon(new ImageIcon(image));
		}

		setFont(MediaLib.Fonts.Button);
		setContentAreaFilled(false);
		setBounds(x, y, w, h);
		// The click sound is added on every button, whether or not a caller listener was supplied.
		addActionListener((e) -> { MediaLib.playClick(); });

		setButtonState();
		// Armed is true while the mouse is held down over the button, so the border sinks on press
		// and springs back on release or when the pointer leaves.
		model.addChangeListener((e) -> { setButtonState(); });
	}
	
	private void setButtonState()
	{
		boolean armed = model.isArmed();
		setBorder(armed ? BORDER_PRESSED : BORDER_NORMAL);
	}
	
	/**
	 * Make the contents of the button an icon
	 * @param icon The icon to display
	 */
	public void makeIcon(BufferedImage icon)
	{
		setIcon(new ImageIcon(icon));

		setHorizontalAlignment(SwingConstants.LEFT);
		setIconTextGap(20);
	}
	
}
