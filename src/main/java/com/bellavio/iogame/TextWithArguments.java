/*
 * Pairs a text key with format arguments and hands both to a Translator, or renders them
 * untranslated in toString as the text plus comma-joined arguments.
 */
package com.bellavio.iogame;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.localizer.Translator;

public class TextWithArguments {
	
	public final String Text;
	public final Object[] Args;
	
	
	public TextWithArguments(final String text, final Object...args) {
		this.Text = Misc.notNull(text);
		this.Args = Misc.notNull(args);
	}
	
	
	public String translate(final Translator translator) {
		return translator.translate(this.Text, this.Args);
	}
	
	
	@Override
	public String toString() {
		// With no arguments the bare text is returned, without the parenthesised suffix.
		if (this.Args.length == 0) { return this.Text; }
		return this.Text + ": (" + Misc.join(",", this.Args) + ")";
	}
	
}
