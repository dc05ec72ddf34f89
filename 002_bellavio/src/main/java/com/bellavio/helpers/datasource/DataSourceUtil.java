/*
 * Static helpers that read a whole DataSource either as one UTF-8 string or, through MiscIO, as a
 * list of strings.
 */
package com.bellavio.helpers.datasource;

import com.bellavio.helpers.MiscIO;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class DataSourceUtil {


	private DataSourceUtil() { }

	/**
	 * For AbstractDataSource subclasses, load() fills the cached buffer on first use and returns
	 * it on later calls.
	 */
	public static String loadAsString(DataSource dataSource) throws IOException {
		return new String(dataSource.load(), StandardCharsets.UTF_8);
		}

	public static ArrayList<String> loadAsStrings(DataSource source) throws IOException {
		// Try-with-resources closes the stream even if reading throws.
		try (BufferedInputStream in=source.openBufferedStream()) {
			return MiscIO.getStreamAsStrings(in);
			}
		}


	}
