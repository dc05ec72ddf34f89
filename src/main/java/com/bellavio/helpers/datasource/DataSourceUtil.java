/*
 * Reads a data source into one decoded string or into a list of strings, using UTF-8 when no
 * charset is given.
 */
package com.bellavio.helpers.datasource;

import com.bellavio.helpers.MiscIO;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class DataSourceUtil
{
	private DataSourceUtil()
	{
	}
	
	public static String loadAsString(DataSource dataSource) throws IOException
	{
		return loadAsString(dataSource, StandardCharsets.UTF_8);
	}
	
	public static String loadAsString(DataSource dataSource, Charset charset) throws IOException
	{
		// Decodes the whole byte array returned by load; malformed bytes become the charset's
		// replacement character instead of throwing.
		return new String(dataSource.load(), charset);
	}
	
	public static ArrayList<String> loadAsStrings(DataSource source) throws IOException
	{
		return loadAsStrings(source, StandardCharsets.UTF_8);
	}
	public static ArrayList<String> loadAsStrings(DataSource source, Charset charset) throws IOException
	{
		// Try-with-resources closes the stream whether the read returns or throws.
		try (BufferedInputStream in = source.openBufferedStream())
		{
			return MiscIO.getStreamAsStrings(in, charset);
		}
	}
}
