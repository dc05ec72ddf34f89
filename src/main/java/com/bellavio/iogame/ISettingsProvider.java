package com.bellavio.iogame;

import com.bellavio.iogame.saveload.IKVRW;
import com.bellavio.iogame.saveload.IKVRead;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * The store behind {@link GameSettings}.
 */
public interface ISettingsProvider {
	/** Reads the stored settings and hands them to read; a store that does not exist yet reads as
	 * empty. If reading fails, read is not called. */
	void load(Consumer<IKVRead> read) throws IOException;
	
	/** Lets write put the settings into the store through an {@link IKVRW} in write mode, then
	 * stores them. Values loaded before and not written again are kept. */
	void save(Consumer<IKVRW> write) throws IOException;
}
