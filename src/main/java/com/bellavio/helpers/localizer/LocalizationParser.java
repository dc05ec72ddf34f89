package com.bellavio.helpers.localizer;

import com.bellavio.helpers.FormatException;
import com.bellavio.helpers.JSON;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.datasource.Resource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads texts files into a {@link Localizer}.
 * <p>
 * A texts file is a JSON object with one field per language name. Each language is an object
 * whose field "texts" is an object of keys and texts, and whose other fields are the language's
 * properties (strings, numbers, booleans; integers become Integer). In a text, "{0}", "{1}", ...
 * stand for the arguments given to {@link Localizer#translate(String, Object...)}. Later files
 * add to the languages of earlier ones and replace their texts of the same key.
 * <pre>
 * { "english": { "uiName": "English", "locale": "en", "texts": { "_Hello": "Hello {0}!" } } }
 * </pre>
 */
public class LocalizationParser {
	private final Localizer localizer;
	private final List<Resource> files = new ArrayList<>();
	
	public LocalizationParser(Localizer localizer) {
		this.localizer = Misc.notNull(localizer);
	}
	
	/** Adds the texts file of that name in the folder to the files to load. */
	public void addTextsJSON(Resource folder, String file) {
		files.add(folder.getSub(file));
	}
	
	/**
	 * Reads the added files on a worker thread, then, back on this thread, adds their languages
	 * to the localizer. If a file cannot be read, nothing is added.
	 * @return A task giving the error, or null once the texts are added.
	 */
	public Task<Exception> loadTextsAsync() {
		List<Resource> toLoad = new ArrayList<>(files);
		return Async.runAsyncWrap(() -> parse(toLoad)).awaitAndTranslate(result -> {
			if (result.Exception != null) return result.Exception;
			for (ParsedLanguage parsed: result.Value) {
				Language language = localizer.getOrCreateLanguage(parsed.name);
				parsed.properties.forEach(language::setProperty);
				language.putTexts(parsed.texts);
			}
			localizer.onTextsAdded();
			return null;
		});
	}
	
	private static final class ParsedLanguage {
		final String name;
		final Map<String, Object> properties = new HashMap<>();
		final Map<String, String> texts = new HashMap<>();
		
		ParsedLanguage(String name) { this.name = name; }
	}
	
	private static List<ParsedLanguage> parse(List<Resource> files) throws IOException, FormatException {
		List<ParsedLanguage> result = new ArrayList<>();
		for (Resource file: files) {
			JSON.Node root = JSON.deserialize(new String(file.load(), StandardCharsets.UTF_8));
			requireObject(root, file, "the file");
			for (JSON.Node languageNode: root) {
				requireObject(languageNode, file, "language '" + languageNode.Name + "'");
				ParsedLanguage parsed = new ParsedLanguage(languageNode.Name);
				for (JSON.Node field: languageNode) {
					if (field.Name.equals("texts")) {
						requireObject(field, file, "texts of '" + languageNode.Name + "'");
						for (JSON.Node text: field) {
							if (text.getType() != JSON.NodeType.STRING) {
								throw new FormatException(file + ": text '" + text.Name + "' of '" + languageNode.Name + "' is not a string");
							}
							parsed.texts.put(text.Name, (String)text.getValue());
						}
					} else {
						parsed.properties.put(field.Name, toProperty(field, file));
					}
				}
				result.add(parsed);
			}
		}
		return result;
	}
	
	private static void requireObject(JSON.Node node, Resource file, String what) throws FormatException {
		if (node.getType() != JSON.NodeType.OBJECT) throw new FormatException(file + ": " + what + " is not an object");
	}
	
	private static Object toProperty(JSON.Node field, Resource file) throws FormatException {
		switch (field.getType()) {
			case NUMBER_LONG:
				return Math.toIntExact((Long)field.getValue());
			case ARRAY:
			case OBJECT:
				throw new FormatException(file + ": property '" + field.Name + "' is not a single value");
			default:
				return field.getValue();
		}
	}
}
