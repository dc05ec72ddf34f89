package com.bellavio.helpers.datasource;

import com.bellavio.helpers.async.Task;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * A source of data that can also be loaded whole and kept in memory.
 */
public interface DataSource extends IDataSource {


	/** Loads the data into memory. */
	void preload() throws IOException;

	/** Preloads off the current thread; the task gives the error or null. */
	Task<IOException> preloadAsync();

	/** Returns the whole data, loading it first if needed. */
	byte[] load() throws IOException;

	/** Drops the data kept in memory. */
	void unload();

	/** Opens a new stream, which the caller must close. */
	BufferedInputStream openBufferedStream() throws IOException;


	}
