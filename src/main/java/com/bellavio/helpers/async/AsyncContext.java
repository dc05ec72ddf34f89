/*
 * Runs an async starter on a dispatcher bound to the current thread and disposes that dispatcher
 * when the started task completes.
 */
package com.bellavio.helpers.async;

import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.VWaiter;
import com.bellavio.helpers.Waiter;
import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;

import java.util.function.Supplier;

public final class AsyncContext
{
    private AsyncContext() {}

    public static VWaiter createRunner(Supplier<VTask> starter)
    {
        return ThreadDispatcher.createRunnerForCurrentThread(dispatcher -> {
            starter.get().await(dispatcher::dispose);
        });
    }

    public static <T> Waiter<T> createGetRunner(Supplier<Task<T>> starter)
    {
        Mutable<T> result = new Mutable<>();
        // The task's value is stored in a Mutable when it completes, and withResult reads it back.
        return createRunner(() -> starter.get().awaitAndContinue(x -> result.Value = x)).withResult(() -> result.Value);
    }
}
