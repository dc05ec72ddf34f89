/*
 * Builds asynchronous control flow on Task and VTask: looping over a task producer, walking a
 * collection one task at a time, awaiting all or any of several tasks, carrying exceptions as
 * FailableResult values, and bridging to CompletableFuture and thread completion. Every loop goes
 * through the private loop method, which handles tasks that finish synchronously inside a while
 * loop and re-enters through the completion callback when a task finishes later. The future and
 * thread bridges capture the current thread's Dispatcher when called and deliver their outcome
 * back on it.
 */
package com.bellavio.helpers.async;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.FailableResult;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MutableInt;
import com.bellavio.helpers.ThrowingRunnable;
import com.bellavio.helpers.ThrowingSupplier;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.async.dispatcher.DispatcherKeepAliveToken;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class Async
{
    private Async() {}

    // VOID TASK HELPERS

    public static VTask whileDo(Supplier<VTask> supplier)
    {
        // Tasks from the supplier run one after another until it returns null; each is turned into
        // a task yielding null, and the delegate x -> null keeps the loop from finishing early.
        return loop(() -> {
            VTask task = supplier.get();
            if(task == null)
                return null;
            return task.awaitAndContinue(() -> null);
        }, x -> null).awaitAndContinue(x -> {});
    }

    public static <D, V> VTask forEach(D[] enumeration, Function<D, Task<V>> taskMaker, Consumer<V> delegate)
    {
        return forEach(Arrays.asList(enumeration), taskMaker, delegate);
    }

    public static <D, V> VTask forEach(Iterable<D> enumeration, Function<D, Task<V>> taskMaker, Consumer<V> delegate)
    {
        Misc.notNull(enumeration);
        Misc.notNull(taskMaker);
        Misc.notNull(delegate);

        // The adapted delegate always returns null, so the loop never stops early and every
        // element is processed.
        return forEachEx(enumeration, taskMaker, x -> { delegate.accept(x); return null; }).awaitAndContinue(x -> {});
    }

    public static <D> VTask forEach(Iterable<D> enumeration, Function<D, VTask> taskMaker)
    {
        return forEach(
            enumeration,
            x -> taskMaker.apply(x).awaitAndContinue(() -> x),
            x -> {});
    }

    public static <D> VTask forEach(D[] enumeration, Function<D, VTask> taskMaker)
    {
        return forEach(
                enumeration,
                x -> taskMaker.apply(x).awaitAndContinue(() -> x),
                x -> {});
    }

    // TASK HELPERS

    public static <D, V, T> Task<T> forEachEx(Iterable<D> enumeration, Function<D, Task<V>> taskMaker, Function<V, T> delegate)
    {
        // The iterator is made once, at call time, and shared by every loop step, so elements are
        // taken one at a time in order.
        Iterator<D> iterator = enumeration.iterator();

        return loop(() -> {
            if(iterator.hasNext())
            {
                return taskMaker.apply(iterator.next());
            }
            return null;
        }, delegate);
    }

    public static <D, V, T> Task<T> forEachEx(D[] enumeration, Function<D, Task<V>> taskMaker, Function<V, T> delegate)
    {
        return forEachEx(Arrays.asList(enumeration), taskMaker, delegate);
    }

    /**
     * Repeatedly gets a task from taskMaker and awaits it; a non-null delegate result finishes the
     * returned task with that value, null moves on, and taskMaker returning null finishes it with
     * null. Cancelling the returned task cancels the inner task currently running.
     */
    private static <V, T> Task<T> loop(Supplier<Task<V>> taskMaker, Function<V, T> delegate)
    {
        TaskSource<T> taskSource = new TaskSource<>();

        Task<T> myTask = taskSource.getTask();

        // the loop body is an anonymous Runnable so that the async callback can call run() again
        new Runnable()
        {
            private V lastResult;
            // Tells the await callback whether it fires inside task.await (synchronous) or later
            // (asynchronous).
            private RunState runState = RunState.NOT_RUNNING;

            @Override
            public void run()
            {
                while (true)
                {
                    Task<V> task = taskMaker.get();

                    if (task == null)
                    {
                        if(!myTask.isCancelled())
                            taskSource.setResult(null);
                        return;
                    }

                    // Each new inner task replaces the cancel handler, so cancellation always
                    // reaches the one now running.
                    taskSource.CancelHandler = task::cancelIfRunning;

                    runState = RunState.RUNNING;

                    task.await(result ->
                    {
                        // On synchronous completion the result is only stored; the while loop
                        // below handles it, so already-finished tasks don't recurse through run()
                        // one level per element.
                        if (runState == RunState.RUNNING)
                        {
                            // we are done synchronously, pump to the loop
                            runState = RunState.AWAITED;
                            lastResult = result;
                            return;
                        }

                        // we were async, either finish the resulting task (if it's not null) or continue looping
                        if (myTask.isCancelled())
                            return;

                        T delegated = delegate.apply(result);
                        // A null delegate result starts the next step by calling run() from the
                        // callback.
                        if (delegated == null || myTask.isCancelled())
                            run();
                        else
                            taskSource.setResult(delegated);
                    });

                    // AWAITED means the callback already fired during await; anything else means
                    // the task is still pending, so the loop exits and the callback resumes it.
                    if (runState == RunState.AWAITED)
                    {
                        if (myTask.isCancelled())
                            return;

                        T earlyResult = delegate.apply(lastResult);

                        // A non-null early result ends the loop; null falls through to the next
                        // pass of the while loop.
                        if (earlyResult != null && !myTask.isCancelled())
                        {
                            taskSource.setResult(earlyResult);
                            return;
                        }
                    }
                    else
                    {
                        // Resetting to NOT_RUNNING makes the later callback skip the synchronous
                        // branch and continue the loop itself.
                        runState = RunState.NOT_RUNNING;
                        break;
                    }
                }
            }
        }.run();

        return taskSource.getTask();
    }

    // EXCEPTION WRAPPING

    public static <R, E extends Exception> FailableResult<R, E> wrapException(ThrowingSupplier<R, E> action)
    {
        try
        {
            // The cast to E is unchecked, so whatever Exception the action throws is stored as the
            // error without a runtime type check.
            return new FailableResult<>(action.get(), null);
        }
        catch (Exception ex)
        {
            @SuppressWarnings("unchecked") // should only throw E by design
            FailableResult<R, E> res = new FailableResult<>(null, (E)ex);
            return res;
        }
    }

    public static <E extends Exception> E wrapException(ThrowingRunnable<E> action)
    {
        try
        {
            action.run();
            // Null means the action completed without throwing.
            return null;
        }
        catch (Exception ex)
        {
            @SuppressWarnings("unchecked") // should only throw E by design
            E res = (E)ex;
            return res;
        }
    }

    public static <R, E extends Exception> Task<FailableResult<R, E>> runAsyncWrap(ThrowingSupplier<R, E> action)
    {
        // The returned task resolves to a FailableResult, so a thrown exception becomes a value
        // instead of failing the task.
        return Task.runAsync(() -> wrapException(action));
    }

    public static <E extends Exception> Task<E> runAsyncWrap(ThrowingRunnable<E> action)
    {
        return Task.runAsync(() -> wrapException(action));
    }

    public static <R, E extends Exception> Task<R> runAsyncEnforced(ThrowingSupplier<R, E> action)
    {
        // The captured exception is rethrown inside the continuation through
        // WrapException.throwIfNotNull, otherwise the plain value is passed on.
        return enforce(Task.runAsync(() -> wrapException(action)));
    }

    public static <E extends Exception> VTask runAsyncEnforced(ThrowingRunnable<E> action)
    {
        return Task.runAsync(() -> wrapException(action)).awaitAndContinue(WrapException::throwIfNotNull);
    }

    public static <R, E extends Throwable> Task<R> enforce(Task<FailableResult<R, E>> task)
    {
        return task.awaitAndTranslate(x -> {
            WrapException.throwIfNotNull(x.Exception);
            return x.Value;
        });
    }

    public static <E extends Throwable> VTask enforceV(Task<E> task)
    {
        return task.awaitAndContinue(x -> {
            WrapException.throwIfNotNull(x);
        });
    }

    // AWAIT

    public static VTask awaitAll(VTask... tasks)
    {
        return awaitAll(Arrays.asList(tasks));
    }

    /**
     * Counts completions and fulfils once all tasks.size() tasks have finished. Once the result
     * task stops running, further completions are ignored. An empty list fulfils it at once.
     */
    public static VTask awaitAll(List<VTask> tasks)
    {
        MutableInt numReady = new MutableInt(0);

        VTaskSource taskSource = new VTaskSource();

        VTask myTask = taskSource.getTask();

        for(VTask task : tasks)
        {
            task.await(() -> {
                // Example with three tasks: the third completion raises numReady to 3, which
                // equals tasks.size(), and fulfils the result.
                if(myTask.isRunning() && ++numReady.Value == tasks.size())
                    taskSource.setFulfilled();
            });
        }

        // With no tasks, no callback above would ever fulfil it.
        if(tasks.isEmpty())
            taskSource.setFulfilled();

        return myTask;
    }

    public static VTask awaitAny(VTask... tasks)
    {
        return awaitAny(Arrays.asList(tasks));
    }

    /**
     * The first completion fulfils the result; later ones find it no longer running and do
     * nothing. With an empty list no callback exists, so the result stays running.
     */
    public static VTask awaitAny(List<VTask> tasks)
    {
        VTaskSource taskSource = new VTaskSource();
        VTask myTask = taskSource.getTask();

        for (VTask task : tasks)
        {
            task.await(() -> {
                if(myTask.isRunning())
                    taskSource.setFulfilled();
            });
        }

        return myTask;
    }

    private enum RunState
    {
        NOT_RUNNING, // initial
        RUNNING, // waiting for the current task
        AWAITED; // result callback fired synchronously, pump the loop
    }

    // FUTURE

    public static <T> Task<T> fromFuture(CompletableFuture<T> future)
    {
        // Any exception other than cancellation is rethrown wrapped in a RuntimeException while
        // the result is being mapped.
        return fromFuture(future, (result, exception) -> {
            if(exception == null)
                return result;
            throw new RuntimeException("Error occured when awaiting a future", exception);
        });
    }

    private static <T, R> Task<T> fromFuture(CompletableFuture<R> future, BiFunction<R, Throwable, T> mapResult)
    {
        // Cancelling the task cancels the future with mayInterruptIfRunning set to true.
        TaskSource<T> taskSource = new TaskSource<>(() -> future.cancel(true));

        Dispatcher dispatcher = Dispatcher.getForCurrentThread();
        // The keep-alive token holds the dispatcher open until the future settles; both completion
        // paths dispose it in a finally block.
        DispatcherKeepAliveToken token = dispatcher.createKeepAliveToken();

        Task<T> task = taskSource.getTask();

        // whenCompleteAsync runs this handler on the future's default async executor, not the
        // calling thread, hence the dispatch calls.
        future.whenCompleteAsync((result, exception) -> {
            // dispatch the completion back onto the calling thread's dispatcher

            if (exception instanceof CancellationException)
            {
                dispatcher.dispatch(() -> {
                    try
                    {
                        task.cancelIfRunning();
                    }
                    finally
                    {
                        token.dispose();
                    }
                });
            }
            else
            {
                dispatcher.dispatch(() -> {
                    try
                    {
                        taskSource.setResult(mapResult.apply(result, exception));
                    }
                    finally
                    {
                        token.dispose();
                    }
                });
            }
        });

        return task;
    }

    public static <T, E extends Throwable> Task<FailableResult<T, E>> fromFailableFuture(CompletableFuture<T> future)
    {
        return fromFuture(future, (result, exception) -> {
            // The exception, or null, is carried inside the result, cast unchecked to E;
            // cancellation still cancels the task.
            @SuppressWarnings("unchecked")
            FailableResult<T, E> failableResult = new FailableResult<>(result, (E)exception);
            return failableResult;
        });
    }

    public static <T> CompletableFuture<T> toFuture(Task<T> task)
    {
        CompletableFuture<T> future = new CompletableFuture<>();

        // The future completes with the task's result when its completion callback runs.
        task.await(future::complete);

        return future;
    }

    public static <T> CompletableFuture<T> toFailableFuture(Task<? extends FailableResult<T, ? extends Throwable>> task)
    {
        CompletableFuture<T> future = new CompletableFuture<>();

        task.await(result -> {
            // A stored exception completes the future exceptionally instead of with Value.
            if(result.Exception == null)
                future.complete(result.Value);
            else
                future.completeExceptionally(result.Exception);
        });

        return future;
    }

    public static VTask waitForEndAsync(Thread thread)
    {
        // Polls every 0.1 seconds by default.
        return waitForEndAsync(thread, .1d);
    }

    public static VTask waitForEndAsync(Thread thread, double checkIntervalSeconds)
    {
        VTaskSource taskSource = new VTaskSource();

        // The callback returns null once the thread has died and checkIntervalSeconds while it is
        // still alive.
        Disposable repeater = Dispatcher.getForCurrentThread().repeat(() -> {
            if (!thread.isAlive())
            {
                // Cancellation is switched off before fulfilling, so a later cancel no longer
                // disposes the repeater.
                taskSource.CancelHandler = TaskSourceBase.CANNOT_CANCEL;
                taskSource.setFulfilled();
                return null;
            }
            return checkIntervalSeconds;
        });

        // Cancelling before the thread ends disposes the repeater, which stops the polling.
        taskSource.CancelHandler = repeater::dispose;

        return taskSource.getTask();
    }
}
