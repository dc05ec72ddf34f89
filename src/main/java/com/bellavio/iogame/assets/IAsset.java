package com.bellavio.iogame.assets;

import com.bellavio.helpers.localizer.LocalizationParser;

/**
 * A part of a game that brings its own texts.
 * @see com.bellavio.iogame.Game#addAsset(IAsset)
 */
public interface IAsset {
	/** Adds the asset's text files to the parser. */
	void addLocalizationPaths(LocalizationParser parser);
}
