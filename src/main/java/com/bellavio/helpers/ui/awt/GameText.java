/*
 * A text field with a lowered bevel border and left alignment whose document can cap the text
 * length. While maxChars is -1 there is no cap; otherwise inserts are cut down to fit.
 */
package com.bellavio.helpers.ui.awt;

import com.bellavio.helpers.Misc;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class GameText extends JTextField {

	private static final long serialVersionUID = 1L;
	private int maxChars = -1;

	public GameText() {
		this("",null, null);
	}

	public GameText(int x, int y, int width, int height, String text, Font font, Component base)
	{
		this(text, font, base);
		setBounds(x, y, width, height);
	}

	public GameText(String text, Font font, Component base)
	{
		if (base != null)
			MiscAWT.doDefaults(this, base);
		if (font != null) {
			this.setFont(font);
		}
		MiscAWT.enableAA(this);
		this.setHorizontalAlignment(JTextField.LEFT);
		this.setBorder(BorderFactory.createLoweredBevelBorder());
		this.setDocument(new PlainDocument()
		{
			private static final long serialVersionUID = 1L;

			public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
			{
				// With maxChars 5 and 3 characters present, a four-character insert is passed to
				// Misc.trimString with the remaining room of 2. Text already longer than a lowered
				// cap is cut back to it, and nothing is inserted.
				if(maxChars > -1 && getLength() + str.length() > maxChars)
				{
					if(getLength() > maxChars)
					{
						remove(maxChars, getLength()-maxChars);
						str = "";
					}
					else
					{
						str = Misc.trimString(str, maxChars-getLength());
					}
				}
				super.insertString(offset, str, a);
			}
		});
		// Must come after setDocument so the text goes into the capping document rather than the
		// replaced one.
		setText(text);
	}

	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D)graphics;
		MiscAWT.setAA(g);
		super.paintComponent(g);
	}

	public void setMaxChars(int maxChars) {
		// Existing text is not trimmed here; any excess is removed on the next insert.
		this.maxChars = maxChars;
	}

	public int getMaxChars() {
		return maxChars;
	}
}
