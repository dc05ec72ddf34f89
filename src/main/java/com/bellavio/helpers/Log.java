package com.bellavio.helpers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.function.Consumer;

/**
 * A simple generic log system
 */
public final class Log
{
	public static final int
	// internal use
	LOG_MISC = 0,
	// client related
	LOG_CLIENT = 1,
	// server related
	LOG_SERVER = 2,
	LOG_SERVERERROR = 3,
	// UI related
	LOG_UI = 4,
	// pointless for users
	LOG_DEVELOPER = 5,
	// logic error
	LOG_ERROR = 6,
	LOG_WARNING = 7;

	/**
	 * Separate bits, so one message can carry both, as 3.
	 */
	public static final int FLAG_SPAM = 1,
			FLAG_USELESSINFO = 2;

	private Log()
	{
	}

	/**
	 * Log message
	 */
	public static class Message
	{
		public final String Text;
		public final int Category;
		public final int Flags;
		public final Object[] Data;

		public Message(String text, int category, int flags, Object[] data)
		{
			Text = text;
			Category = category;
			Flags = flags;
			Data = data;
		}
	}

	public static void print(String message, int category)
	{
		print(new Message(message, category, 0, Misc.EMPTYOBJS));
	}

	public static void print(String message, int category, int flags)
	{
		print(new Message(message, category, flags, Misc.EMPTYOBJS));
	}

	public static void print(String message, int category, int flags,
			Object... data)
	{
		print(new Message(message, category, flags, data));
	}

	/**
	 * Submit message
	 */
	public static void print(Message message)
	{
		Misc.notNull(message);
		// Read once, so a concurrent change to Handler cannot turn it null between the check and
		// the call.
		var listener = Handler;
		if (listener != null)
			listener.accept(message);
	}

	/**
	 * If no custom handler is set, this method is called.
	 * 
	 * @param message The logged information (prefix automatically added)
	 */
	public static void consoleLog(Message message)
	{
		System.out.println(getDefaultPrefixAsString(message.Category) +
				message.Text);
	}

	public static String getDefaultPrefixAsString(int category)
	{
		switch (category)
		{
		case LOG_CLIENT:
			return "Client: ";
		case LOG_ERROR:
			return "Error: ";
		case LOG_MISC:
		case LOG_DEVELOPER:
			return "";
		case LOG_SERVER:
			return "Server: ";
		case LOG_SERVERERROR:
			return "Error (server): ";
		case LOG_UI:
			return "UI: ";
		case LOG_WARNING:
			return "Warning: ";
		default:
			// Categories without a name print as "CategoryN: ", e.g. 9 gives "Category9: ".
			return "Category" + category + ": ";
		}
	}

	/**
	 * General application messages, printed as LOG_MISC.
	 */
	public static final Channel App = new Channel(LOG_MISC);
	/**
	 * UI messages, printed as LOG_UI.
	 */
	public static final Channel UI = new Channel(LOG_UI);
	/**
	 * Messages only of interest to developers, printed as LOG_DEVELOPER.
	 */
	public static final Channel Developer = new Channel(LOG_DEVELOPER);

	/**
	 * Shorthand for printing to one category. info uses the channel's category; the error and
	 * fatal methods print as LOG_ERROR, with the channel's prefix kept in the text, e.g. "UI: ".
	 * "Short" adds only the exception's message line, "Full" its whole stack trace.
	 */
	public static final class Channel
	{
		private final int category;

		private Channel(int category)
		{
			this.category = category;
		}

		public void info(String message)
		{
			print(message, category);
		}

		public void error(String message)
		{
			print(getDefaultPrefixAsString(category) + message, LOG_ERROR);
		}

		public void errorShort(String message, Throwable t)
		{
			error(message + ": " + t);
		}

		public void errorFull(String message, Throwable t)
		{
			error(message + "\n" + getStackTrace(t));
		}

		public void fatal(String message)
		{
			error("Fatal: " + message);
		}

		public void fatalFull(String message, Throwable t)
		{
			fatal(message + "\n" + getStackTrace(t));
		}

		private static String getStackTrace(Throwable t)
		{
			if (t == null)
				return "null";
			var sw = new StringWriter();
			try (var pw = new PrintWriter(sw))
			{
				t.printStackTrace(pw);
			}
			// Drops the line break printStackTrace ends with.
			return sw.toString().stripTrailing();
		}
	}

	/**
	 * Receives every printed message; writes to the console by default.
	 */
	public static volatile Consumer<Message> Handler = Log::consoleLog;

	public static final class Queuer
	{
		private final Object lock = new Object();
		private LinkedList<Message> messages = new LinkedList<>();
		private Consumer<Message> actualHandler;
		private boolean switched;

		/**
		 * Installs itself as Log.Handler at once. Until setAndUnqueue, every message is passed to
		 * the meanwhile handler, which may be null, and is also queued.
		 */
		private Queuer(Consumer<Message> actualHandler)
		{
			this.actualHandler = actualHandler;
			Log.Handler = this::handleMessage;
		}

		public void handleMessage(Message message)
		{
			synchronized (lock)
			{
				if (actualHandler != null)
					actualHandler.accept(message);
				if (!switched)
					messages.add(message);
			}
		}

		/**
		 * Returns queued messages in arrival order, including ones the meanwhile handler already
		 * saw. The lock ensures each message is either in the result or passed to the new handler.
		 */
		public Message[] setAndUnqueue(Consumer<Message> handler)
		{
			synchronized (lock)
			{
				switched = true;
				actualHandler = handler;
				Log.Handler = handler;
				var result = messages.toArray(new Message[messages.size()]);
				messages = null;
				return result;
			}
		}

		public static Queuer createAndSet(Consumer<Message> meanwhileHandler)
		{
			return new Queuer(meanwhileHandler);
		}
	}
}
