package com.bellavio.helpers.async;

import com.bellavio.helpers.FailableResult;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.MutableInt;
import com.bellavio.helpers.ThrowingRunnable;
import com.bellavio.helpers.ThrowingSupplier;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.dispatcher.Dispatcher;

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
    // Tracks whether a task of the loop completed synchronously during await
    private enum RunState
    {
        /**
         * NOT_RUNNING means no await is pending. RUNNING means run() is inside task.await. AWAITED
         * means the callback fired synchronously and stored lastResult.
         */
        NOT_RUNNING,
        RUNNING,
        AWAITED
    }

    // Can't construct
    private Async(){}

    // A task that returns the given supplied task as long as the supplier does not return null
    // Stops when a supplier returns null
    public static VTask whileDo(Supplier<VTask> supplier)
    {
        // Each task's result is mapped to null, so the delegate never ends the loop; it ends only
        // when the supplier returns null.
        return loop(() -> {
            VTask task = supplier.get();
            if (task == null)
                return null;
            return task.awaitAndContinue(() -> null);
        }, x -> null).awaitAndContinue((x) -> {});
    }

    public static <D, V> VTask forEach(D[] enumeration, Function<D, Task<V>> taskMaker, Consumer<V> delegate){
        return forEach(Arrays.asList(enumeration), taskMaker, delegate);
    }

    public static <D, V> VTask forEach(Iterable<D> enumeration, Function<D, Task<V>> taskMaker, Consumer<V> delegate)
    {
        Misc.notNull(enumeration);
        Misc.notNull(taskMaker);
        Misc.notNull(delegate);

        // The delegate always returns null, so every element is visited; forEach never ends early.
        return forEachEx(enumeration, taskMaker, x -> {
            delegate.accept(x);
            return null;
        }).awaitAndContinue(x -> {});
    }

    public static <D> VTask forEach(Iterable<D> enumeration, Function<D, VTask> taskMaker)
    {
        return forEach(enumeration, x -> {
            return taskMaker.apply(x)
                    .awaitAndContinue(() -> x);

        }, x -> {});
    }

    public static <D, V, T> Task<T> forEachEx(Iterable<D> enumeration, Function<D, Task<V>> taskMaker, Function<V, T> delegate)
    {
        // The iterator is taken once, and the next element is requested only after the previous
        // task completed.
        Iterator<D> iterator = enumeration.iterator();
        return loop(() -> {
            if(iterator.hasNext())
                return taskMaker.apply(iterator.next());
            else
                return null;

        }, delegate);
    }

    public static <D, V, T> Task<T> forEachEx(D[] enumeration, Function<D, Task<V>> taskMaker, Function<V, T> delegate){
        return forEachEx(Arrays.asList(enumeration), taskMaker, delegate);
    }

    /**
     * Awaits tasks one after another and passes each result to delegate. A non-null delegate
     * result ends the loop with that value, and a null task ends it with null. Synchronously
     * completed tasks are handled by the do-while rather than by recursion, so a long run of them
     * does not deepen the stack.
     */
    private static <V, T> Task<T> loop(Supplier<Task<V>> taskMaker, Function<V, T> delegate)
    {
        TaskSource<T> taskSource = new TaskSource<T>();

        Task<T> myTask = taskSource.getTask();
        new Runnable()
        {
            private RunState runState = RunState.NOT_RUNNING;
            private V lastResult;

            @Override
            public void run()
            {
                do
                {
                    Task<V> task = taskMaker.get();

                    if(task == null)
                    {
                        // Once the outer task is cancelled, no result is set.
                        if (!myTask.isCancelled())
                            taskSource.setResult(null);
                        return;
                    }

                    // Cancelling the outer task cancels whichever inner task is awaited right now.
                    taskSource.CancelHandler = task::cancelIfRunning;

                    // Running until now
                    runState = RunState.RUNNING;

                    task.await(result ->
                                       {
                                           // Still RUNNING here means await called back before
                                           // returning; the result is left for the loop below.
                                           if (runState == RunState.RUNNING)
                                           {
                                               runState = RunState.AWAITED;
                                               lastResult = result;
                                           }
                                           else
                                           {
                                               // A result arriving after cancellation is dropped
                                               // and the loop stops.
                                               if(myTask.isCancelled())
                                                   return;

                                               T earlyResult = delegate.apply(result);
                                               // The earlier run() call has already returned, so a
                                               // new run() restarts the loop from this callback.
                                               if (earlyResult == null || myTask.isCancelled())
                                                   run();
                                               else
                                                   taskSource.setResult(earlyResult);
                                           }
                                       });

                    // The task is still pending. Resetting the state makes its later callback take
                    // the asynchronous branch.
                    if (runState != RunState.AWAITED)
                    {
                        runState = RunState.NOT_RUNNING;
                        return;
                    }
                    else if(myTask.isCancelled())
                        return;

                    T earlyResult = delegate.apply(lastResult);
                    // A null delegate result or a cancellation moves on to the next task in this
                    // same call.
                    if (earlyResult == null || myTask.isCancelled())
                        continue;

                    taskSource.setResult(earlyResult);
                    return;

                }
                while (true);
            }

        }.run();

        return taskSource.getTask();
    }


    /**
     * Runs an action and wraps any thrown exception in the result.
     * The action must not be null.
     * @param action The action to perform.
     * @return The result of the action, or the thrown exception.
     */
    public static <R, E extends Exception> FailableResult<R, E> wrapException(ThrowingSupplier<R, E> action) {
        try { return new FailableResult<>(action.get(), null); }
        catch (Exception ex) {
            // Unchecked cast: any Exception, including runtime ones outside E, is captured and
            // stored under type E.
            return new FailableResult<>(null, (E)ex);
        }
    }

    /**
     * Runs an action and returns any thrown exception.
     * The action must not be null.
     * @param action The action to perform.
     * @return The exception thrown or null if none was thrown.
     */
    public static<E extends Exception> E wrapException(ThrowingRunnable<E> action) {
        try { action.run(); return null; }
        catch (Exception ex) { return (E)ex; }
    }

    /**
     * Runs an asynchronous action on a thread and wraps any thrown exception in the result.
     * The action must not be null.
     * @param action The action to perform.
     * @return A task that represents the asynchronous execution and returns the result or the thrown exception.
     */
    public static <R, E extends Exception> Task<FailableResult<R, E>> runAsyncWrap(ThrowingSupplier<R, E> action) {
        return Task.runAsync(() -> wrapException(action));
    }

    /**
     * Runs an asynchronous action on a thread and returns any thrown exception.
     * The action must not be null.
     * @param action The action to perform.
     * @return A task that represents the asynchronous execution and returns the exception thrown or null if none was thrown.
     */
    public static <E extends Exception> Task<E> runAsyncWrap(ThrowingRunnable<E> action) {
        return Task.runAsync(() -> wrapException(action));
    }


    /**
     * Runs an asynchronous action and throws any caught exception on the dispatcher thread.
     * The action must not be null.
     * @param action The action to perform.
     * @return A task that represents the asynchronous execution and returns the result.
     */
    public static <R, E extends Exception> Task<R> runAsyncEnforced(ThrowingSupplier<R, E> action) {
        // A captured failure is rethrown as WrapException in the continuation, not on the worker
        // thread.
        return enforce(Task.runAsync(() -> wrapException(action)));
    }

    /**
     * Runs an asynchronous action and throws any caught exception on the dispatcher thread.
     * The action must not be null.
     * @param action The action to perform.
     * @return A task that represents the asynchronous execution.
     */
    public static <E extends Exception> VTask runAsyncEnforced(ThrowingRunnable<E> action) {
        return Task.runAsync(() -> wrapException(action))
                .awaitAndContinue(WrapException::throwIfNotNull);
    }

    /**
     * Translates a task that returns a thrown exception to a task that throws the exception.
     * If the exception is not null, it will be thrown as a WrapException in the dispatcher thread.
     * The task cannot be null.
     * @param task The task to translate.
     * @return A task that returns the result or throws the caught exception.
     */
    public static <R, E extends Throwable> Task<R> enforce(Task<FailableResult<R, E>> task)
    {
        return task.awaitAndTranslate(x -> {
            WrapException.throwIfNotNull(x.Exception);
            return x.Value;
        });
    }

    /**
     * Translates a task that returns a thrown exception to a task that throws the exception.
     * If the exception is not null, it will be thrown as a WrapException in the dispatcher thread.
     * The task cannot be null.
     * @param task The task to translate.
     * @return A task that completes or throws the caught exception.
     */
    public static<E extends Throwable> VTask enforceV(Task<E> task)
    {
        return task.awaitAndContinue(x -> WrapException.throwIfNotNull(x));
    }

    public static VTask awaitAll(VTask... tasks) { return awaitAll(Arrays.asList(tasks)); }
    public static VTask awaitAll(List<VTask> tasks)
    {
        // numReady counts completions; the task is fulfilled when the count reaches the list size.
        MutableInt numReady = new MutableInt(0);

        VTaskSource taskSource = new VTaskSource();
        VTask myTask = taskSource.getTask();

        for (VTask task : tasks)
        {
            task.await(() -> {
                // Completions after the combined task stopped running are not counted.
                if (myTask.isRunning())
                    if (++numReady.Value == tasks.size())
                        taskSource.setFulfilled();
            });
        }

        // With no tasks, no callback above would ever fulfil it.
        if (tasks.isEmpty())
            taskSource.setFulfilled();

        return myTask;
    }

    public static VTask awaitAny(VTask... tasks) { return awaitAny(Arrays.asList(tasks)); }
    /**
     * The first completion fulfills the task. The other tasks keep running, and their completions
     * are ignored.
     */
    public static VTask awaitAny(List<VTask> tasks)
    {
        VTaskSource taskSource = new VTaskSource();
        VTask myTask = taskSource.getTask();
        for (VTask task : tasks)
        {
            task.await(() -> {
                if (myTask.isRunning())
                    taskSource.setFulfilled();
            });
        }

        return myTask;
    }

    /**
     * Creates a task from a future using the current async context.
     * Cancelling the task cancels the future, and a cancelled future cancels the task.
     * @param future The future.
     * @return A current-context task that translates to the result of the future.
     */
    public static <T> Task<T> fromFuture(CompletableFuture<T> future) {
        return fromFuture(future, (result, exception) -> {
            if(exception == null)
                return result;
            else
                throw new RuntimeException("Error occured when awaiting a future", exception);
        });
    }

    /**
     * Creates a current-context task from a future.
     * @param future The future.
     * @param mapResult A function that maps the result or exception of the future to the result of the task.
     * If this function fails with an error, the task will also fail with that error.
     * @return A current-context task.
     */
    private static <T, R> Task<T> fromFuture(CompletableFuture<R> future, BiFunction<R, Throwable, T> mapResult) {
        // Cancelling the task cancels the future with mayInterruptIfRunning set to true.
        TaskSource<T> taskSource = new TaskSource<T>(() -> future.cancel(true));

        // Captured on the calling thread because whenCompleteAsync runs its callback on another
        // executor; every outcome is dispatched back here.
        Dispatcher dispatcher = Dispatcher.getForCurrentThread();
        Task<T> task = taskSource.getTask();

        future.whenCompleteAsync((result, exception) -> {
            // A cancelled future arrives as CancellationException and cancels the task instead of
            // mapping a result.
            if(exception instanceof CancellationException)
                dispatcher.dispatch(task::cancelIfRunning);
            else
                dispatcher.dispatch(() -> taskSource.setResult(mapResult.apply(result, exception)));
        });

        return task;
    }

    /**
     * Creates a current-context task from a future.
     * If the future fails with an exception, it is returned as the result of the task.
     * @param future The future.
     * @see #fromFuture(CompletableFuture) For the task behavior, except for the exception mapping.
     * @return A current-context task that wraps failed execution in the result instead.
     */
    public static <T, E extends Throwable> Task<FailableResult<T, E>> fromFailableFuture(CompletableFuture<T> future) {
        return fromFuture(future, (result, exception) -> new FailableResult<T, E>(result, (E)exception));
    }

    /**
     * Creates a future from a current-context task.
     * @param task The current-context task.
     * @return A future that translates to the result of the current-context task.
     */
    public static <T> CompletableFuture<T> toFuture(Task<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        // The future is only ever completed normally here, never exceptionally.
        task.await(future::complete);
        return future;
    }

    /**
     * Creates a future from a current-context task that returns a result of a failable operation.
     * @param task The current-context task.
     * @return A future that translates to the result of the current-context task or completes with the exception.
     */
    public static <T> CompletableFuture<T> toFailableFuture(Task<? extends FailableResult<T, ? extends Throwable>> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        task.await(result -> {
            if(result.Exception == null)
                future.complete(result.Value);
            else
                future.completeExceptionally(result.Exception);
        });
        return future;
    }

    /**
     * Creates a task that is fulfilled after a thread has finished executing.
     * @param thread The thread to wait for.
     * @return A task that awaits the end of the thread.
     * The task is in the current context.
     */
    public static VTask waitForEndAsync(Thread thread)
    {
        VTaskSource taskSource = new VTaskSource();

        // Cancel only sets a flag. The repeating check sees it at its next sample and stops.
        MutableBool cancelled = new MutableBool(false);
        taskSource.CancelHandler = () -> cancelled.Value = true;

        // 100 ms sampling
        Dispatcher.getForCurrentThread().repeat(() -> {
            // Thread has ended?
            if(!thread.isAlive() && !cancelled.Value)
            {
                // Cancel handling is switched off before fulfilling. Setting cancelled afterwards
                // also stops the repetition.
                taskSource.CancelHandler = TaskSourceBase.CANNOT_CANCEL;
                taskSource.setFulfilled();
                cancelled.Value = true;
            }

            if(cancelled.Value)
                // Stop repeating
                return null;
            else
                // Check again later
                return .1f;
        });


        return taskSource.getTask();
    }
}
