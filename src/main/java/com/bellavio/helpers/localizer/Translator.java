package com.bellavio.helpers.localizer;

/**
 * The older name of {@link ITranslator}.
 */
public interface Translator extends ITranslator {
}
