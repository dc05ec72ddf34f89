package com.bellavio.helpers.web;

import java.util.List;

/**
 * The text a web request answered with.
 */
public class StringResponse
{
	public final StringContent Content;
	
	public StringResponse(StringContent content)
	{
		this.Content = content;
	}
	
	public static class StringContent
	{
		/** The lines of the body, or null if there was no connection. */
		public final List<String> Lines;
		
		public StringContent(List<String> lines)
		{
			this.Lines = lines;
		}
	}
}
