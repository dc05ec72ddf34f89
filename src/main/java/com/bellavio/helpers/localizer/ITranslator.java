package com.bellavio.helpers.localizer;

/**
 * Turns text keys into texts.
 */
public interface ITranslator {
	/** The text for the key, or the key itself if there is no text for it. */
	String translate(String key);
	
	/** The text for the key with "{0}", "{1}", ... replaced by the arguments in that order. */
	String translate(String key, Object... args);
}
