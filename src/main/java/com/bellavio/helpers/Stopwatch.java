/*
 * Measures elapsed time from System.nanoTime readings: start returns a raw nanosecond timestamp,
 * and the other methods take it back and turn the difference to now into milliseconds, seconds or
 * a Duration. The raw value is meaningful only as a difference within the same JVM.
 */
package com.bellavio.helpers;

import java.time.Duration;

public final class Stopwatch
{
    private Stopwatch() {}

    public static long start()
    {
        return System.nanoTime();
    }

    public static long getMillis(long start)
    {
        return getMillis(start, System.nanoTime());
    }

    public static long getMillis(long start, long now)
    {
        return toMillis(now - start);
    }

    public static long toMillis(long durationNanos)
    {
        // Integer division truncates, so 1,999,999 ns gives 1 ms.
        return durationNanos / 1000000;
    }

    public static long getNanos(long start)
    {
        return System.nanoTime() - start;
    }

    public static Duration getDuration(long start)
    {
        return Duration.ofNanos(System.nanoTime() - start);
    }

    public static Duration getDuration(long start, long now)
    {
        return Duration.ofNanos(now - start);
    }

    public static double getSeconds(long start)
    {
        return getSeconds(start, System.nanoTime());
    }

    public static double getSeconds(long start, long now)
    {
        return toSeconds(now - start);
    }

    public static double toSeconds(long durationNanos)
    {
        // The cast to double keeps fractions: 1,500,000,000 ns gives 1.5 s.
        return (double)durationNanos / 1000000000;
    }

    public static long fromSeconds(double seconds)
    {
        // The cast truncates toward zero, so 1.0000000009 s gives 1,000,000,000 ns.
        return (long)(seconds * 1000000000);
    }
}
