/*
 * Exercises Localizer with texts from languages_base.json. A bound LocalizedString pushes its text
 * to a callback at once, and again after each load or language change. Languages expose properties
 * and a locale, and missing texts fall back to another language and then to the key. Each load
 * runs on a ThreadDispatcher, and its error comes back through a one-slot queue.
 */
package com.bellavio.helpers.localizer;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;
import com.bellavio.helpers.datasource.Resource;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LocalizerTest {

	private final ThreadDispatcher dispatcher = ThreadDispatcher.runOnNewThread("localizer test", false);
	private final Localizer localizer = new Localizer("english");

	@AfterEach
	void stop() {
		dispatcher.dispose();
	}

	/** Loads the file from /res/ioengine/text/ on the dispatcher and returns the error, or null. */
	private Exception load(String file) throws InterruptedException {
		// Optional wraps the error because a BlockingQueue refuses null elements.
		BlockingQueue<Optional<Exception>> result = new ArrayBlockingQueue<>(1);
		dispatcher.dispatch(() -> {
			LocalizationParser parser = new LocalizationParser(localizer);
			parser.addTextsJSON(new Resource("/res/ioengine/text/"), file);
			parser.loadTextsAsync().await(e -> result.add(Optional.ofNullable(e)));
		});
		// orElse(null) turns an empty Optional, meaning the load had no error, back into null.
		return result.poll(5, TimeUnit.SECONDS).orElse(null);
	}

	@Test
	void baseTextsLoadAndALanguageSwitchRerunsEveryBoundString() throws Exception {
		List<String> shown = new ArrayList<>();
		LocalizedString count = localizer.bind("_Achievements_NumUnlocked", shown::add, 3, 17);
		LocalizedString get = new LocalizedString(localizer, "", shown::add);
		// Before any texts are loaded, the callbacks receive the key itself and the empty text.
		assertEquals(List.of("_Achievements_NumUnlocked", ""), shown);

		assertNull(load("languages_base.json"));
		// The load pushes every bound string again: the count is filled with 3 and 17 in English,
		// and the empty key stays empty.
		assertEquals(List.of("_Achievements_NumUnlocked", "", "3 of 17 achievements unlocked", ""), shown);
		Language german = localizer.getLanguage("german");
		assertEquals("Deutsch", german.getProperty("uiName", "?"));
		assertEquals(Integer.valueOf(0), german.getProperty("flagID", null));
		assertEquals(Integer.valueOf(1), localizer.getLanguage("english").getProperty("flagID", null));
		assertEquals("de", german.getLocale().getLanguage());

		shown.clear();
		// setText pushes the English text first; the switch then pushes count and then get in
		// German, which gives the three entries expected below.
		get.setText("_Achievements_Get");
		localizer.setDefaultLanguage(german);
		assertEquals(List.of("Achievement unlocked!", "3 von 17 Erfolgen freigeschaltet", "Erfolg freigeschaltet!"), shown);
		// The date format follows the default language.
		assertEquals("de", localizer.getDateFormat());

		shown.clear();
		get.dispose();
		// After get is disposed it receives nothing; count receives "plain" once from setTexts and
		// once more from the switch.
		count.setTexts(null, "plain");
		localizer.setDefaultLanguage(localizer.getLanguage("english"));
		assertEquals(List.of("plain", "plain"), shown);
		assertEquals("en", localizer.getDateFormat());
	}

	@Test
	void missingTextsFallBackToTheFallbackLanguageThenTheKey() throws Exception {
		assertNull(load("languages_base.json"));
		// Texts missing from the new language are expected in English, the fallback; a key known
		// to no language comes back unchanged, and "" stays "".
		localizer.setDefaultLanguage(localizer.getOrCreateLanguage("phjockl"));
		assertEquals("Unlocked on 1.2. at 10:00", localizer.translate("_Achievements_Unlocked", "1.2.", "10:00"));
		assertEquals("_Nothing", localizer.translate("_Nothing"));
		assertEquals("", localizer.translate(""));
		// tryGetLanguage gives null for a language that is not loaded instead of creating it.
		assertNull(localizer.tryGetLanguage("french"));

		// A missing file is reported as a FileNotFoundException through load's result, not thrown.
		assertInstanceOf(FileNotFoundException.class, load("missing.json"));
	}

	@Test
	void systemLanguagePicksItsLanguageOrTheFallback() throws Exception {
		assertNull(load("languages_base.json"));
		Locale system = Locale.getDefault();
		try {
			// The default locale is JVM-wide, so it is restored in finally to keep it from leaking
			// into other tests.
			Locale.setDefault(Locale.GERMANY);
			localizer.setDefaultLanguageBySystemLanguage();
			assertEquals("german", localizer.DefaultLanguage.get().Name);
			Locale.setDefault(Locale.FRANCE);
			localizer.setDefaultLanguageBySystemLanguage();
			// No French language is loaded, so the fallback, English, is picked.
			assertEquals("english", localizer.DefaultLanguage.get().Name);
		} finally {
			Locale.setDefault(system);
		}
	}
}
