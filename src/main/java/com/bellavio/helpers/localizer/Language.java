package com.bellavio.helpers.localizer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One language of a {@link Localizer}: its texts and its properties (such as "uiName", "flagID",
 * "locale" and "dateFormat"). A localizer has one instance per name.
 */
public final class Language {
	public final String Name;
	private final Map<String, Object> properties = new HashMap<>();
	private final Map<String, String> texts = new HashMap<>();
	
	Language(String name) {
		this.Name = name;
	}
	
	/** The property, or defaultValue if it is not set. */
	@SuppressWarnings("unchecked")
	public <T> T getProperty(String key, T defaultValue) {
		Object value = properties.get(key);
		return value == null ? defaultValue : (T)value;
	}
	
	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}
	
	/** The locale named by the property "locale" (a language tag such as "de-DE"), or
	 * {@link Locale#ROOT} if it is not set. */
	public Locale getLocale() {
		String tag = getProperty("locale", null);
		return tag == null ? Locale.ROOT : Locale.forLanguageTag(tag);
	}
	
	/** The text for the key, or null. */
	String getText(String key) {
		return texts.get(key);
	}
	
	void putTexts(Map<String, String> newTexts) {
		texts.putAll(newTexts);
	}
}
