package com.bellavio.helpers;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Small general helpers: null checks, random numbers, clamping, byte and string conversions,
 * number parsing and thread utilities.
 */
public final class Misc {

	private Misc() {}

	public static final String[] EMPTYSTRINGS = new String[0];
	public static final Object[] EMPTYOBJS = new Object[0];

	// ---- Null checks ----

	/** Returns the value, or throws a NullPointerException if it is null. */
	public static <T> T notNull(final T value) {
		if(value == null) throw new NullPointerException();
		return value;
	}

	/** Returns the value, or throws a NullPointerException with the given message if it is null. */
	public static <T> T notNull(final T value, final String message) {
		if(value == null) throw new NullPointerException(message);
		return value;
	}

	public static boolean isNullOrEmpty(final String s) {
		return s == null || s.isEmpty();
	}

	// ---- Random ----

	/** Random int in [0, n); n must be positive. */
	public static int getRandomInt(final int n) {
		return ThreadLocalRandom.current().nextInt(n);
	}

	/** Random double in [0, max); 0 gives 0. */
	public static double random(final double max) {
		return ThreadLocalRandom.current().nextDouble() * max;
	}

	public static boolean randomBool() {
		return ThreadLocalRandom.current().nextBoolean();
	}

	/** True one time in n; n of 1 or less is always true. */
	public static boolean randomBool(final int n) {
		return n <= 1 || getRandomInt(n) == 0;
	}

	/** True one time in n; n of 1 or less is always true. */
	public static boolean randomBool(final double n) {
		return random(n) < 1.0;
	}

	/** Random double in [-r/2, r/2]. */
	public static double randomCenterRange(final double r) {
		return random(r) - r / 2;
	}

	/** A random element of the array, which must not be empty. */
	public static <T> T getRandom(final T[] array) {
		return array[getRandomInt(array.length)];
	}

	// ---- Numbers ----

	public static int clamp(final int value, final int min, final int max) {
		return value < min ? min : (value > max ? max : value);
	}

	public static float clamp(final float value, final float min, final float max) {
		return value < min ? min : (value > max ? max : value);
	}

	public static float clamp01(final float value) {
		return clamp(value, 0f, 1f);
	}

	public static double clamp01(final double value) {
		return value < 0.0 ? 0.0 : (value > 1.0 ? 1.0 : value);
	}

	public static boolean even(final int n) {
		return (n & 1) == 0;
	}

	/** value modulo m, always in [0, m) for positive m; -1 mod 4 gives 3. */
	public static int modNegToPos(final int value, final int m) {
		final int r = value % m;
		return r < 0 ? r + m : r;
	}

	/** value modulo m, always in [0, m) for positive m. */
	public static double modNegToPos(final double value, final double m) {
		double r = value % m;
		if(r < 0) r += m;
		// A tiny negative value plus m can round up to m itself.
		if(r >= m) r = 0;
		return r + 0.0; // turns -0.0 into 0.0
	}

	/** Rounded milliseconds; a positive time never becomes 0. */
	public static int secondsToMillis(final double seconds) {
		long ms = Math.round(seconds * 1000.0);
		if(ms == 0 && seconds > 0) ms = 1;
		return (int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, ms));
	}

	// ---- Bytes ----

	/** Unsigned value of the byte, 0 to 255. */
	public static int byteToInt(final byte b) {
		return b & 0xFF;
	}

	/** The low 8 bits of the value. */
	public static byte intToByte(final int value) {
		return (byte)value;
	}

	/**
	 * Packs bits[offset + k] into bit k (value 1 &lt;&lt; k) of the result, for k below count
	 * (at most 8). Bools past the end of the array count as false.
	 */
	public static byte buildByte(final boolean[] bits, final int offset, final int count) {
		final int n = Math.min(Math.min(count, 8), bits.length - offset);
		int result = 0;
		for(int k = 0;k < n;k++) if(bits[offset + k]) result |= 1 << k;
		return (byte)result;
	}

	/**
	 * Unpacks the 8 low bits of value into bits[offset] to bits[offset + 7], bit k (1 &lt;&lt; k)
	 * going to bits[offset + k]; the reverse of {@link #buildByte}. Stops at the end of the array.
	 */
	public static void readByte(final int value, final boolean[] bits, final int offset) {
		final int n = Math.min(8, bits.length - offset);
		for(int k = 0;k < n;k++) bits[offset + k] = (value & (1 << k)) != 0;
	}

	/** Reads a zero-terminated ISO-8859-1 string; the whole array if it holds no 0 byte. */
	public static String bytesToString(final byte[] bytes) {
		int len = 0;
		while(len < bytes.length && bytes[len] != 0) len++;
		return new String(bytes, 0, len, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Exactly maxchars bytes: the string in ISO-8859-1, cut to maxchars, the rest filled with 0.
	 * The reverse of {@link #bytesToString}.
	 */
	public static byte[] stringToBytes(final String s, final int maxchars) {
		final byte[] result = new byte[maxchars];
		final byte[] str = s.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(str, 0, result, 0, Math.min(str.length, maxchars));
		return result;
	}

	/**
	 * Little-endian unsigned value of max bytes (at most 4 count) starting at offset; the first
	 * byte is the lowest.
	 */
	public static int extractInt(final byte[] b, final int offset, final int max) {
		return (int)extractLong(b, offset, Math.min(max, 4));
	}

	/**
	 * Little-endian unsigned value of max bytes (at most 8 count) starting at offset; the first
	 * byte is the lowest.
	 */
	public static long extractLong(final byte[] b, final int offset, final int max) {
		final int n = Math.min(max, 8);
		long value = 0;
		for(int i = 0;i < n;i++) value |= (long)(b[offset + i] & 0xFF) << (8 * i);
		return value;
	}

	/** IEEE 754 float from the little-endian bits read by {@link #extractInt}. */
	public static float extractFloat(final byte[] b, final int offset, final int max) {
		return Float.intBitsToFloat(extractInt(b, offset, max));
	}

	/** IEEE 754 double from the little-endian bits read by {@link #extractLong}. */
	public static double extractDouble(final byte[] b, final int offset, final int max) {
		return Double.longBitsToDouble(extractLong(b, offset, max));
	}

	/** All arrays, one after the other, in a new array. */
	public static byte[] mergeBytes(final List<byte[]> parts) {
		int length = 0;
		for(final byte[] part : parts) length += part.length;
		final byte[] result = new byte[length];
		int pos = 0;
		for(final byte[] part : parts) {
			System.arraycopy(part, 0, result, pos, part.length);
			pos += part.length;
		}
		return result;
	}

	public static int[] toIntArray(final List<Integer> list) {
		final int[] result = new int[list.size()];
		int i = 0;
		for(final Integer value : list) result[i++] = value;
		return result;
	}

	public static String base64encode(final byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** Decodes standard base64; null or bad input gives a FormatException. */
	public static byte[] base64decode(final String text) throws FormatException {
		if(text == null) throw new FormatException("No base64 text");
		try {
			return Base64.getDecoder().decode(text);
		} catch(IllegalArgumentException e) {
			throw new FormatException("Invalid base64 text", e);
		}
	}

	// ---- Strings ----

	/** The string cut to at most max chars; null stays null. */
	public static String trimString(final String s, final int max) {
		if(s == null || s.length() <= max) return s;
		return s.substring(0, Math.max(0, max));
	}

	/** The string with c appended until it is len chars long; longer strings are kept. */
	public static String padString(final String s, final int len, final char c) {
		if(s.length() >= len) return s;
		final StringBuilder sb = new StringBuilder(len).append(s);
		while(sb.length() < len) sb.append(c);
		return sb.toString();
	}

	public static String toLower(final String s) {
		return s.toLowerCase(Locale.ROOT);
	}

	/** The elements as text with sep between them; "null" for null elements. */
	public static String join(final String sep, final Object[] items) {
		final StringBuilder sb = new StringBuilder();
		for(int i = 0;i < items.length;i++) {
			if(i > 0) sb.append(sep);
			sb.append(items[i]);
		}
		return sb.toString();
	}

	/** A player name without control characters and surrounding whitespace; null gives "". */
	public static String sanitizeName(final String name) {
		if(name == null) return "";
		final StringBuilder sb = new StringBuilder(name.length());
		for(int i = 0, iC = name.length();i < iC;i++) {
			final char c = name.charAt(i);
			if(!Character.isISOControl(c)) sb.append(c);
		}
		return sb.toString().trim();
	}

	/** Seconds as "HH:mm:ss"; hours are not wrapped at 24. */
	public static String formatHHmmss(final long seconds) {
		if(seconds < 0) return "-" + formatHHmmss(-seconds);
		return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	/** Simple class name of the object, "null" for null. */
	public static String getClassName(final Object o) {
		if(o == null) return "null";
		final Class<?> c = o.getClass();
		final String simple = c.getSimpleName();
		if(!simple.isEmpty()) return simple;
		// Anonymous classes have no simple name.
		final String name = c.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/** The full stack trace as text. */
	public static String printException(final Throwable e) {
		if(e == null) return "null";
		final StringWriter sw = new StringWriter();
		try(final PrintWriter pw = new PrintWriter(sw)) {
			e.printStackTrace(pw);
		}
		return sw.toString();
	}

	/** One line: class name and message of the exception and of its causes. */
	public static String printExceptionShort(final Throwable e) {
		if(e == null) return "null";
		final StringBuilder sb = new StringBuilder();
		Throwable t = e;
		for(int depth = 0;t != null && depth < 10;depth++) {
			if(depth > 0) sb.append(", caused by ");
			sb.append(getClassName(t));
			final String msg = t.getLocalizedMessage();
			if(msg != null) sb.append(": ").append(msg);
			if(t.getCause() == t) break;
			t = t.getCause();
		}
		return sb.toString();
	}

	// ---- Parsing ----

	/** Parses an int, ignoring surrounding whitespace; throws NumberFormatException on failure. */
	public static int getAsInt(final String s) {
		return Integer.parseInt(s == null ? null : s.trim());
	}

	/** Parses an int, or returns def if the text is not one. */
	public static int getAsInt(final String s, final int def) {
		final Integer result = tryGetAsInt(s);
		return result == null ? def : result;
	}

	/** Parses a long, or returns def if the text is not one. */
	public static long getAsLong(final String s, final long def) {
		if(s == null) return def;
		try {
			return Long.parseLong(s.trim());
		} catch(NumberFormatException e) {
			return def;
		}
	}

	/** The int, or null if the text is not one. */
	public static Integer tryGetAsInt(final String s) {
		if(s == null) return null;
		try {
			return Integer.parseInt(s.trim());
		} catch(NumberFormatException e) {
			return null;
		}
	}

	/** The float, or null if the text is not one. */
	public static Float tryGetAsFloat(final String s) {
		if(s == null) return null;
		try {
			return Float.parseFloat(s.trim());
		} catch(NumberFormatException e) {
			return null;
		}
	}

	/** An unsigned 16-bit value (0 to 65535, e.g. a port) as a Character, or null. */
	public static Character tryGetAsUShort(final String s) {
		final Integer value = tryGetAsInt(s);
		if(value == null || value < 0 || value > 0xFFFF) return null;
		return (char)value.intValue();
	}

	// ---- Collections ----

	/** The value for the key; throws NoSuchElementException if the map does not contain the key. */
	public static <K, V> V get(final Map<K, V> map, final K key) {
		final V value = map.get(key);
		if(value == null && !map.containsKey(key)) throw new NoSuchElementException("No entry for key " + key);
		return value;
	}

	// ---- Threads ----

	/** Creates and starts a daemon thread. */
	public static Thread startDaemonThread(final String name, final Runnable runner) {
		final Thread thread = new Thread(runner, name);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** Sleeps; an interrupt ends the sleep early and stays set on the thread. */
	public static void sleep(final int millis) {
		try {
			Thread.sleep(millis);
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Throws (and clears) the interrupt of the current thread, if there is one. */
	public static void checkInterrupted() throws InterruptedException {
		if(Thread.interrupted()) throw new InterruptedException();
	}

	/**
	 * Runs the runner on a new thread and waits until it has finished. An interrupt of the caller
	 * does not reach the runner; it is set again on the caller once the runner is done.
	 */
	public static void runUninterruptable(final String name, final Runnable runner) {
		final Thread thread = startDaemonThread(name, runner);
		boolean interrupted = false;
		while(true) {
			try {
				thread.join();
				break;
			} catch(InterruptedException e) {
				interrupted = true;
			}
		}
		if(interrupted) Thread.currentThread().interrupt();
	}

	/**
	 * Starts a daemon thread that closes the closeable after the given time, unless the thread is
	 * interrupted first.
	 */
	public static Thread createCloseTimeout(final AutoCloseable closeable, final double seconds) {
		final int millis = Math.max(0, secondsToMillis(seconds));
		return startDaemonThread("Close timeout", () -> {
			try {
				Thread.sleep(millis);
			} catch(InterruptedException e) {
				return;
			}
			forceClose(closeable);
		});
	}

	/** Closes, ignoring null and any exception. */
	public static void forceClose(final AutoCloseable closeable) {
		if(closeable == null) return;
		try {
			closeable.close();
		} catch(Exception ignored) {
			// ignored
		}
	}

	/** Disposes, ignoring null and any exception. */
	public static void forceClose(final Disposable disposable) {
		if(disposable == null) return;
		try {
			disposable.dispose();
		} catch(Exception ignored) {
			// ignored
		}
	}

	// ---- System ----

	/** An address of this machine, or the loopback address if none is found. */
	public static InetAddress getLocalInetAddress() {
		try {
			return InetAddress.getLocalHost();
		} catch(UnknownHostException | SecurityException e) {
			return InetAddress.getLoopbackAddress();
		}
	}

	/** The per-user data folder (~/.bellavio), created if missing. */
	public static File getBellavioDir() {
		final File dir = new File(System.getProperty("user.home"), ".bellavio");
		if(!dir.isDirectory()) dir.mkdirs();
		return dir;
	}

	/** When enabled, System.out and System.err write UTF-8 from then on. */
	public static void setSystemOutToUtf8(final boolean enable) {
		if(!enable) return;
		System.setOut(new PrintStream(System.out, true, StandardCharsets.UTF_8));
		System.setErr(new PrintStream(System.err, true, StandardCharsets.UTF_8));
	}
}
