/*
 * Shows a plain gray screen while loading and, once a font is available, a centred translated
 * loading message.
 */
package com.bellavio.bockwash.ui.screens;

import com.bellavio.bockwash.ui.UserInterface;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class ScreenLoad extends Screen {
	
	private static final long serialVersionUID = 1L;
	
	public ScreenLoad(final UserInterface ui) {
		super(ui);
		
		this.setBackground(Color.GRAY);
	}
	
	/**
	 * Each call adds another label spanning the full application area.
	 */
	public void onImportantLoaded(final Font font) {
		final JLabel label = new JLabel(this.localizer.translate("_LoadingGame"));
		label.setForeground(Color.BLACK);
		label.setBounds(0, 0, UserInterface.APP_WIDTH, UserInterface.APP_HEIGHT);
		label.setFont(font);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		this.add(label);
		
		this.repaint();
	}

}
