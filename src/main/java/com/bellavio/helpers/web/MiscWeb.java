package com.bellavio.helpers.web;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.TaskWorker;
import com.bellavio.helpers.async.VTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public final class MiscWeb
{
	private MiscWeb()
	{
		
	}
	
	//static sync object
	private static final Object lockWarmup = new Object();
	/**
	 * Set before the warmup runs, so it happens at most once even when it fails. Callers wait on
	 * the lock until the first warmup ends.
	 */
	private static boolean warmedUp = false;
	
	public static final double DEFAULT_TIMEOUT_SECONDS = 30.0;
	public static final double NO_TIMEOUT = 0.0;
	public static final int NO_SIZE_LIMIT = -1;
	public static final int NO_LINE_LIMIT = -1;
	
	public static void ensureSSLWarmupIsDone()
	{
		synchronized (lockWarmup)
		{
			if (warmedUp)
				return;
			
			warmedUp = true;
			
			//open a connection once so SSL is initialized before the first real request
			Misc.runUninterruptable("Warmup SSL hack", () ->
			{
				URLConnection connection = null;
				try
				{
					System.out.println("Warming up SSL");
					
					// Only opens and configures a connection to localhost; any error is ignored.
					connection = new URL("https://localhost").openConnection();

					connection.setConnectTimeout(100);
					connection.setReadTimeout(100);
					connection.setUseCaches(false);
				}
				catch (IOException ex)
				{
					//we don't care what the error is
				}
				finally
				{
					if (connection instanceof HttpURLConnection)
						((HttpURLConnection) connection).disconnect();
				}
			});
		}
	}
	
	public static WebResponse getFirstLine(String url)
	{
		return getFirstLine(url, DEFAULT_TIMEOUT_SECONDS);
	}

	public static WebResponse getFirstLine(String url, double sec_timeout)
	{
		return getFirstLine(url, sec_timeout, NO_SIZE_LIMIT);
	}

	public static WebResponse getFirstLine(String url, double sec_timeout, int maxlength)
	{
		return getLines(url, sec_timeout, 1, maxlength);
	}

	public static Task<WebResponse> getFirstLineAsync(String url)
	{
		return getFirstLineAsync(url, NO_SIZE_LIMIT);
	}

	public static Task<WebResponse> getFirstLineAsync(String url, int maxlength)
	{
		return getFirstLineAsync(url, DEFAULT_TIMEOUT_SECONDS, maxlength);
	}

	public static Task<WebResponse> getFirstLineAsync(String url, double sec_timeout, int maxlength)
	{
		return getLinesAsync(url, sec_timeout, 1, maxlength);
	}
	
	/**
	 * 
	 * @param url
	 *            the address to read from
	 * @return the lines read, or the error and timeout state of the request
	 */
	public static WebResponse getLines(String url)
	{
		return getLines(url, DEFAULT_TIMEOUT_SECONDS);
	}
	public static WebResponse getLines(String url, double sec_timeout)
	{
		return getLines(url, sec_timeout, NO_LINE_LIMIT);
	}

	public static WebResponse getLines(String url, double sec_timeout, int lines)
	{
		return getLines(url, sec_timeout, lines, NO_SIZE_LIMIT);
	}

	/**
	 * 
	 * @param url
	 *            the address to read from
	 * @param numLines
	 *            Number of lines to read. If -ve, then read all lines
	 * @param maxsize
	 *            Read only maxsize characters. If -ve, then read all characters
	 * @return the lines read, or the error and timeout state of the request
	 */
	public static WebResponse getLines(final String url, double sec_timeout, int numLines, final int maxsize)
	{
		// Without a positive timeout nothing is closed early. Otherwise the stream is closed after
		// sec_timeout seconds unless reading ends first, in which case interrupt is called on the
		// closer.
		return getLines(url, numLines, maxsize, sec_timeout, sec_timeout <= 0 ? null : x
				-> Misc.createCloseTimeout(x, sec_timeout)::interrupt);
	}
	
	/**
	 * 
	 * @param url
	 *            the address to read from
	 * @param numLines
	 *            Number of lines to read. If -ve, then read all lines
	 * @param maxsize
	 *            Read only maxsize characters. If -ve, then read all characters
	 * @param sec_timeoutConnect
	 *            connect and read timeout of the connection; not applied if not positive
	 * @param autoCloser function that will receive any streams that need to be closed upon timeout of read;
	 *            the returned disposable is disposed once reading is finished
	 * @return the lines read, or the error and timeout state of the request
	 */
	public static WebResponse getLines(final String url, int numLines, int maxsize, double sec_timeoutConnect, Function<AutoCloseable, Disposable> autoCloser)
	{
		ensureSSLWarmupIsDone();
		
		List<String> actualLines = null;
		Disposable autoCloserKiller = null;
		IOException error = null;
		Mutable<TimeoutState> timeoutState = new Mutable<>(TimeoutState.NoTimeout);
		// The first state wins. A close on timeout makes the read throw, and the later
		// AlreadyFailed does not overwrite TimedOut. A close after a failure is not reported as a
		// timeout.
		Consumer<TimeoutState> trySetTimeoutState = x ->
		{
			synchronized (timeoutState)
			{
				if (timeoutState.Value == TimeoutState.NoTimeout)
					timeoutState.Value = x;
			}
		};
		URLConnection connection = null;
		try
		{
			connection = new URL(url).openConnection();
			
			if (sec_timeoutConnect > 0)
			{
				int milliseconds = Misc.secondsToMillis(sec_timeoutConnect);
				connection.setConnectTimeout(milliseconds);
				connection.setReadTimeout(milliseconds);
			}
			
			connection.setUseCaches(false);
			
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),
					StandardCharsets.UTF_8)))
			{
				if (autoCloser != null)
					autoCloserKiller = autoCloser.apply(() ->
					{
						trySetTimeoutState.accept(TimeoutState.TimedOut);
						reader.close();
					});

				actualLines = new ArrayList<>();

				// A negative count means no limit, and zero stops reading. Example: numLines = 2,
				// maxsize = 5, lines "abc", "defg" gives "abc", "de". Line breaks do not count
				// toward maxsize.
				while (numLines != 0 && maxsize != 0)
				{
					if (numLines > 0)
						numLines--;

					String line = reader.readLine();

					if (line == null)
						break;

					if (maxsize >= 0)
					{
						if (line.length() > maxsize)
							line = line.substring(0, maxsize);

						maxsize -= line.length();
					}

					actualLines.add(line);
				}
			}
		}
		catch (IOException e)
		{
			trySetTimeoutState.accept(TimeoutState.AlreadyFailed);
			error = e;
			Log.print("getLines threw " + e.toString(), Log.LOG_MISC);
		}
		finally
		{
			// Runs on success and failure alike, so the early close can no longer fire once this
			// method returns.
			if (connection instanceof HttpURLConnection)
			{
				((HttpURLConnection) connection).disconnect();
			}

			if (autoCloserKiller != null)
				autoCloserKiller.dispose();
		}
		
		final WebResponse result;
		synchronized (timeoutState)
		{
			// Read under the lock because the closer may set the state from another thread. After
			// a timeout, Error is set and Lines holds what was read before the close.
			result = new WebResponse(error, actualLines, timeoutState.Value == TimeoutState.TimedOut);
		}
		return result;
	}

	private enum TimeoutState
	{
		NoTimeout,
		AlreadyFailed,
		TimedOut
	}
	
	/** Gets the whole body as lines. */
	public static Task<StringResponse> getTextAsync(String url)
	{
		return getLinesAsync(url).awaitAndTranslate(x -> new StringResponse(new StringResponse.StringContent(x.Lines)));
	}

	public static Task<WebResponse> getLinesAsync(String url)
	{
		return getLinesAsync(url, DEFAULT_TIMEOUT_SECONDS);
	}

	public static Task<WebResponse> getLinesAsync(String url, double sec_timeout)
	{
		return getLinesAsync(url, sec_timeout, NO_LINE_LIMIT);
	}

	public static Task<WebResponse> getLinesAsync(String url, double sec_timeout, int lines)
	{
		return getLinesAsync(url, sec_timeout, lines, NO_SIZE_LIMIT);
	}

	public static Task<WebResponse> getLinesAsync(final String url, double sec_timeout, int numLines, final int maxsize)
	{
		// Holder so the anonymous worker can reach its own task and use it as a lock.
		Mutable<Task<WebResponse>> myTask = new Mutable<>();
		myTask.Value = new TaskWorker<WebResponse>("Async web get")
		{
			VTask taskDelay;
			AutoCloseable autoCloseable;
			boolean cancelled = false;

			{
				// The delay starts when the worker is built, before startTask runs.
				if (sec_timeout <= 0)
					taskDelay = null;
				else
				{
					taskDelay = VTask.delay(sec_timeout);
					taskDelay.await(() ->
					{
						taskDelay = null;
						cancelDueToTimeout();
					});
				}
			}

			// Order matters. Marking cancelled and closing the stream first keeps the worker from
			// registering a new stream. The timed-out result is then delivered before the abort.
			private void cancelDueToTimeout()
			{
				cancelForWorker();
				onDone(new WebResponse(null, null, true));
				asyncWorker.abort();
			}

			private void cancelDelay()
			{
				if (taskDelay != null)
				{
					taskDelay.cancel();
					taskDelay = null;
				}
			}

			private void cancelForWorker()
			{
				synchronized (myTask)
				{
					cancelled = true;
					if (autoCloseable != null)
						Misc.forceClose(autoCloseable);
				}
			}

			@Override
			protected WebResponse doWork()
			{
				return MiscWeb.getLines(url, numLines, maxsize, sec_timeout, x ->
				{
					//register the stream so a cancel can close it, unless already cancelled
					if (!Thread.interrupted())
					{
						synchronized (myTask)
						{
							if (!cancelled)
							{
								autoCloseable = x;
								return () ->
								{
									synchronized (myTask)
									{
										autoCloseable = null;
									}
								};
							}
						}
					}
					Misc.forceClose(x);
					return Disposable.DO_NOTHING;
				});
			}

			@Override
			protected void onAbort()
			{
				// The timeout path has already set cancelled, so this runs only for other aborts.
				if (!cancelled)
				{
					super.onAbort();
					cancelDelay();
					cancelForWorker();
				}
			}

			@Override
			protected void onDone(WebResponse result)
			{
				cancelDelay();
				// A result arriving after the task stopped running, such as after a timeout
				// result, is dropped.
				if (myTask.Value.isRunning())
					super.onDone(result);
			}
		}.startTask();
		return myTask.Value;
	}
}
