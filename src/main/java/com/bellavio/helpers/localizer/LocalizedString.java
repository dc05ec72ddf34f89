package com.bellavio.helpers.localizer;

import com.bellavio.helpers.IDisposable;

import java.util.function.Consumer;

/**
 * A text shown through a setter, kept in the localizer's current language: the setter gets the
 * text now and again on every change of the localization, until this is disposed.
 */
public class LocalizedString implements IDisposable {
	private final ILocalizer localizer;
	private final Consumer<String> setter;
	private final IDisposable registration;
	
	private String key;
	private String plainText;
	private Object[] args;
	
	/** Shows the text for the key with the arguments; an empty key shows "". */
	public LocalizedString(ILocalizer localizer, String key, Consumer<String> setter, Object... args) {
		this.localizer = localizer;
		this.setter = setter;
		this.key = key;
		this.args = args;
		registration = localizer.eventLocalizationChanged().registerHandler(this::update);
		update();
	}
	
	/** Shows the text for the key with these arguments. */
	public void set(String key, Object... args) {
		this.key = key;
		this.args = args;
		update();
	}
	
	/** Shows the text for the key; the arguments stay. */
	public void setText(String key) {
		this.key = key;
		update();
	}
	
	/** Shows the text for the key, or, if the key is null, plainText as it is. */
	public void setTexts(String key, String plainText) {
		this.key = key;
		this.plainText = plainText;
		update();
	}
	
	/** Shows the text for the key with these arguments instead. */
	public void setArguments(Object... args) {
		this.args = args;
		update();
	}
	
	private void update() {
		setter.accept(key == null ? plainText : localizer.translate(key, args));
	}
	
	/** Stops following changes of the localization. */
	@Override
	public void dispose() {
		registration.dispose();
	}
}
