package com.bellavio.helpers.localizer;

import com.bellavio.helpers.event.Event;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * A translator whose language can change while texts are shown.
 */
public interface ILocalizer extends ITranslator {
	/** Calls setter with the text for the key now and again on every change of the localization.
	 * @return The binding, which can change the key and arguments and must be disposed to stop. */
	LocalizedString bind(String key, Consumer<String> setter, Object... args);
	
	/** Fired when the language changes or texts are added. */
	Event eventLocalizationChanged();
	
	/** The locale of the current language. */
	Locale getLocale();
	
	/** The date format of the current language ("de" for German); empty if it has none. */
	String getDateFormat();
}
