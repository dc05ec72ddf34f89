package com.bellavio.helpers.localizer;

import javax.swing.JLabel;

public final class MiscTranslator {
	private MiscTranslator() { }
	
	/** A label that shows the text for the key, in whatever language is current. */
	public static JLabel createJLabel(ILocalizer localizer, String key) {
		JLabel label = new JLabel();
		localizer.bind(key, label::setText);
		return label;
	}
}
