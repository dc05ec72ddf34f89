/*
 * Configures a GameText field as a centered, black-bordered input in the UI font at the given
 * bounds; the overloads build that base and then add an action listener or a character limit.
 */
package com.bellavio.bockwash.ui;

import com.bellavio.bockwash.MediaLib;
import com.bellavio.helpers.ui.awt.GameText;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

/**
 * Custom {@link TextField} that does not suck.
 */
public class TextInput extends GameText
{

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 1L;

	public TextInput(String text, int x, int y, int w, int h)
	{
		super();
		
		setText(text);
		setBounds(x, y, w, h);
		setOpaque(false);
		setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
		setForeground(Color.BLACK);
		setBackground(Color.LIGHT_GRAY);
		setFont(MediaLib.Fonts.UI);
		setHorizontalAlignment(SwingConstants.CENTER);
	}
	
	public TextInput(String text, int x, int y, int w, int h, ActionListener listener)
	{
		// Chains to the base constructor so all styling is in place before the listener is
		// attached.
		this(text, x, y, w, h);
		
		// listener is registered in addition to any listeners GameText itself installs.
		addActionListener(listener);
	}
	
	public TextInput(String text, int x, int y, int w, int h, int mxChars)
	{
		this(text, x, y, w, h);
		
		setMaxChars(mxChars);
	}
	
}
