package com.bellavio.helpers;

/**
 * Both methods block the calling thread; only the interruptible one can end early with
 * InterruptedException.
 */
public interface Waiter<T>
{
    /**
     * Performs a blocking wait and returns the result.
     * Cannot be interrupted or cancelled.
     * @return The result.
     */
    T waitBlocking();

    /**
     * Performs a blocking wait and returns the result.
     * Can be interrupted but not cancelled and thus completes normally.
     * @return The result.
     * @throws InterruptedException The wait was interrupted.
     */
    T waitBlockingInterruptible() throws InterruptedException;
}
