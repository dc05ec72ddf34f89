package com.bellavio.helpers.localizer;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.binding.MyObservable;
import com.bellavio.helpers.binding.Observable;
import com.bellavio.helpers.event.Event;
import com.bellavio.helpers.event.EventSource;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Holds the languages and their texts, and translates keys into the texts of the default
 * language. A key the default language has no text for takes the fallback language's text, and
 * without that the key itself. Iterates over its languages.
 */
public class Localizer implements ILocalizer, Translator, Iterable<Language> {
	private final Map<String, Language> languages = new LinkedHashMap<>();
	private final Language fallbackLanguage;
	
	private final MyObservable<Language> defaultLanguage;
	/** The language texts are shown in. */
	public final Observable<Language> DefaultLanguage;
	
	private final EventSource localizationChanged = new EventSource();
	
	/** A localizer without a fallback language and without a default language until one is set. */
	public Localizer() {
		this(null);
	}
	
	/** A localizer whose fallback language, and first default language, has the given name. */
	public Localizer(String fallbackLanguage) {
		this.fallbackLanguage = fallbackLanguage == null ? null : getOrCreateLanguage(fallbackLanguage);
		defaultLanguage = new MyObservable<>(this.fallbackLanguage);
		DefaultLanguage = defaultLanguage.Getter;
		DefaultLanguage.Changed.register(x -> localizationChanged.fire());
	}
	
	/** The language with this name, or null. */
	public Language tryGetLanguage(String name) {
		return languages.get(name);
	}
	
	/** The language with this name.
	 * @throws java.util.NoSuchElementException If there is none. */
	public Language getLanguage(String name) {
		return Misc.get(languages, name);
	}
	
	/** The language with this name, created without texts if there is none. */
	public Language getOrCreateLanguage(String name) {
		return languages.computeIfAbsent(name, Language::new);
	}
	
	public void setDefaultLanguage(Language language) {
		defaultLanguage.set(language);
	}
	
	/** Sets the default language to the first language whose locale has the system's language,
	 * or to the fallback language if none has. */
	public void setDefaultLanguageBySystemLanguage() {
		String systemLanguage = Locale.getDefault().getLanguage();
		for (Language language: languages.values()) {
			if (language.getLocale().getLanguage().equals(systemLanguage)) {
				setDefaultLanguage(language);
				return;
			}
		}
		if (fallbackLanguage != null) setDefaultLanguage(fallbackLanguage);
	}
	
	@Override
	public String translate(String key) {
		return translate(key, Misc.EMPTYOBJS);
	}
	
	@Override
	public String translate(String key, Object... args) {
		Language language = DefaultLanguage.get();
		String text = language == null ? null : language.getText(key);
		if (text == null && fallbackLanguage != null) text = fallbackLanguage.getText(key);
		if (text == null) text = key;
		for (int i = 0; i < args.length; i++) {
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return text;
	}
	
	@Override
	public LocalizedString bind(String key, Consumer<String> setter, Object... args) {
		return new LocalizedString(this, key, setter, args);
	}
	
	@Override
	public Event eventLocalizationChanged() {
		return localizationChanged.Event;
	}
	
	@Override
	public Locale getLocale() {
		return DefaultLanguage.get().getLocale();
	}
	
	@Override
	public String getDateFormat() {
		return DefaultLanguage.get().getProperty("dateFormat", "");
	}
	
	@Override
	public Iterator<Language> iterator() {
		return Collections.unmodifiableCollection(languages.values()).iterator();
	}
	
	/** Tells everything bound to this localizer that texts were added. */
	void onTextsAdded() {
		localizationChanged.fire();
	}
}
