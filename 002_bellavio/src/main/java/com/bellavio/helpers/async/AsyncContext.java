/*
 * Runs a starter that produces a task inside its own dispatcher, either on the calling thread or
 * on a new thread named "Async Context", and hands back that task's result. The VTask variants map
 * the task to a null result, so every path goes through runBlockingResult or runResultAsync.
 */
package com.bellavio.helpers.async;

import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;

import java.util.function.Supplier;

public final class AsyncContext
{
    private AsyncContext(){}


    public static void runBlocking(Supplier<VTask> starter) throws InterruptedException
    {
        runBlockingResult(() -> starter.get().awaitAndContinue(() -> null));
    }

    public static void runBlocking_(Supplier<VTask> starter)
    {
        // Rethrows an interruption as the unchecked WrapException, for callers that cannot declare
        // InterruptedException.
        try { runBlocking(starter); }
        catch(InterruptedException e) { throw new WrapException(e); }
    }

    public static <T> T runBlockingResult(Supplier<Task<T>> starter) throws InterruptedException
    {
        Mutable<T> result = new Mutable<>(null);

        // The callback stores the result and then disposes the dispatcher it ran on; the method
        // returns whatever the callback stored, or null if it had not run.
        ThreadDispatcher.runOnCurrentThread(dispatcher -> starter.get().await((x) -> {
            result.Value = x;
            dispatcher.dispose();
        }));

        return result.Value;
    }

    public static <T> T runBlockingResult_(Supplier<Task<T>> starter)
    {
        try { return runBlockingResult(starter); }
        catch(InterruptedException e) { throw new WrapException(e); }
    }

    public static VTask runAsync(Supplier<VTask> starter)
    {
        return runResultAsync(() -> starter.get().awaitAndContinue(() -> null))
               .awaitAndContinue(x -> {});
    }

    public static <T> Task<T> runResultAsync(Supplier<Task<T>> starter)
    {
        ThreadDispatcher dispatcher = ThreadDispatcher.runOnNewThread("Async Context");

        return dispatcher.<T>dispatchAsync(resultSetter -> {
            starter.get().await(x -> {
                resultSetter.accept(x);
                dispatcher.dispose();
            });
        });
    }


}
