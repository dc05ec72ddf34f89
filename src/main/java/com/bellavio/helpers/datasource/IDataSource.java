package com.bellavio.helpers.datasource;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * Something data can be streamed from.
 */
public interface IDataSource {


	/**
	 * Opens a new stream with the given buffer size, which the caller must close.
	 */
	BufferedInputStream openBufferedStream(int size) throws IOException;


	}
