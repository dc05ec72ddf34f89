package com.bellavio.helpers.web;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.TaskWorker;

public final class ExternalIP
{
	private ExternalIP()
	{
		
	}
	
	/**
	 * Index of the service to try first. It advances past each failing service, so the next call
	 * starts with the last one that answered.
	 */
	private static volatile int START_INDEX = 0;
	private static final String[] IP_APIS =
		{
			"https://api.ipify.org",
			"https://ipinfo.io/ip",
			"http://bot.whatismyipaddress.com/"
		};
	
	/** Obtains a string representing the external IP, or a fallback to the local IP (if even it is found) */
	public static String get(boolean fallbackToLocal) throws InterruptedException
	{
		int startIndex = START_INDEX;
		int index = startIndex;
		if (IP_APIS.length > 0)
		do
		{
			// Waits at most 10 seconds and keeps at most 100 characters of the first line.
			final String ip = MiscWeb.getFirstLine(IP_APIS[index], 10.0, 100).tryGetFirstLine();
			Misc.checkInterrupted();
			if (ip != null)
			{
				String trimmed = ip.trim();
				
				// A blank answer counts as a failure and moves on to the next service.
				if (!trimmed.isEmpty())
					return trimmed;
			}
			if (++index == IP_APIS.length)
				index = 0;
			START_INDEX = index;
			
		} while (index != startIndex);
		
		// Reached only when every service failed. Without fallback the result is null.
		return fallbackToLocal ? Misc.getLocalInetAddress().getHostAddress() : null;
	}

	/** Obtains a string representing the external IP, or a fallback to the local IP (if even it is found) */
	public static Task<String> getAsync(final boolean fallbackToLocal)
	{
		return new TaskWorker<String>("External IP Getter")
		{
			@Override
			protected String doWork()
			{
				try
				{
					return ExternalIP.get(fallbackToLocal);
				}
				catch (InterruptedException e)
				{
					return null;
				}
			}
		}.startTask();
	}

}
