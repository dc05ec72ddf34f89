/*
 * Carries one request's outcome: the IOException caught, the lines read (null if reading never
 * began, as on connection failure or an async timeout), and whether a timeout closed the stream.
 */
package com.bellavio.helpers.web;

import java.io.IOException;
import java.util.List;

public class WebResponse
{
	public final IOException Error;
	public final List<String> Lines;
	public final boolean TimedOut;
	
	public WebResponse(IOException error, List<String> lines, boolean timeouted)
	{
		this.Error = error;
		this.Lines = lines;
		this.TimedOut = timeouted;
	}
	
	/** Returns the first line if lines were retrieved
	 * or null if connection failed*/
	public String tryGetFirstLine()
	{
		// An empty list gives "" rather than null, so an empty body stays distinct from a failed
		// request.
		if (Lines == null)
			return null;
		else if (Lines.isEmpty())
			return "";
		
		return Lines.get(0);
	}
	
	@Override
	public String toString()
	{
		return "["
				+ (Error == null ? "no error" : Error.toString())
				+ " | "
				+ (TimedOut ? "timed out" : "no timeout")
				+ " | "
				+ (Lines == null ? "lines=null" : (Lines.size() + " lines"))
				+ "]";
	}
}
