package com.bellavio.helpers.async;

import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.dispatcher.Dispatcher;

import java.time.Duration;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A task whose awaiters get its result as a Consumer argument. Every awaiter is handed the same
 * stored value.
 */
public class Task<T> extends TaskBase<Consumer<T>> {

    protected T _result;

    /**
     * Constructs a runner without a result
     */
    public Task(Runnable cancelProc, Consumer<Consumer<T>> resultSetter) {
        super(cancelProc, resultSetter);
    }

    /**
     * Constructs a completed task with a result
     */
    public Task(T result) {
        _result = result;
    }

    @Override
    protected Consumer<T> getCompleter(Runnable complete) {
        // The value is stored only while the task is still running, so a result that arrives after
        // cancellation or completion is discarded. complete.run is called either way.
        return x -> {
            if (isRunning())
                _result = x;

            complete.run();
        };
    }

    @Override
    protected void call(Consumer<T> runner) {
        runner.accept(_result);
    }


    ////
    // Public methods
    ////

    /**
     * Gets the result value of the runner.
     *
     * @throws IllegalStateException If the runner has not completed
     */
    public T get() {
        if (!isCompleted())
            throw new IllegalStateException("Cannot get the result of a task that has not completed");

        return _result;
    }

    /**
     * Runs the specified method as a fully a-sync runner on the current thread.
     * All statements within the method will be run off the active thread if the implementation supports it.
     *
     * @return A runner with the specified type which is completed upon the method completing
     */
    public static <T> Task<T> runAsync(Supplier<T> runner) {
        final var taskSource = new TaskSource<T>();
        // The handle returned by runWorker becomes the cancel handler, so cancelling the task goes
        // to the dispatcher's worker. Zero seconds means there is no synchronous phase before the
        // work goes asynchronous.
        taskSource.CancelHandler = Dispatcher.getForCurrentThread()
                .runWorker(runner, taskSource::setResult, null, 0);

        return taskSource.getTask();
    }

    /**
     * Runs the specified method as a hybrid sync/a-sync task on the current thread.
     * The method will run on the active thread until the specified delay is reached, regardless of if it has finished.
     * After the delay is reached, the task will be processed fully a-sync until the method completes.
     *
     * @return A runner with the specified type which is completed when the method completes
     */
    public static <T> Task<T> runHybridAsync(Supplier<T> runner, float secondsBeforeAsync) {
        final var taskSource = new TaskSource<T>();
        taskSource.CancelHandler = Dispatcher.getForCurrentThread()
                .runWorker(runner, taskSource::setResult, null, secondsBeforeAsync);

        return taskSource.getTask();
    }

    /**
     * Returns a future object which will be fulfilled after the specified delay
     *
     * @param result The value to fulfill the future with
     */
    public static <T> Task<T> delay(double seconds, T result) {
        final var taskSource = new TaskSource<T>();
        final var future = taskSource.getTask();
        // Cancelling the task disposes the pending delay created here.
        taskSource.CancelHandler = Dispatcher.getForCurrentThread()
                .delay(seconds, () -> taskSource.setResult(result))::dispose;

        return future;
    }

    /**
     * Returns a future object which will be fulfilled after the specified delay
     *
     * @param result The value to fulfill the future with
     */
    public static <T> Task<T> delay(Duration duration, T result) {
        // Milliseconds become float seconds and any sub-millisecond part is dropped. For example,
        // 1500 ms gives 1.5f and 999 microseconds gives 0.
        return delay(duration.toMillis() / 1000f, result);
    }

    /**
     * Creates an awaiter for the future result to be translated for the current synthronization context
     * and used as an argument to the specified handler.
     * The created awaiter is cancelled if this awaiter is cancelled.
     *
     * @param handler A function which operates on the future result to provide the result of the returned future
     */
    public <S> Task<S> awaitAndTranslate(Function<T, S> handler) {
        // Cancelling the returned task cancels this one while it is still running.
        final var taskSource = new TaskSource<S>(this::cancelIfRunning);
        await(result -> {
            try {
                taskSource.setResult(handler.apply(result));

            } catch (ClassCastException e) {
                // Detect when this future did not have a value and wrap exceptions
                if (result instanceof Throwable causor) throw new WrapException(causor);
                else throw e;
            }
        });

        return taskSource.getTask();
    }

    /**
     * Creates an awaiter for the future to complete for the current synthronization context
     * and used as an argument to the specified handler.
     * The created awaiter is cancelled if this awaiter is cancelled.
     *
     * @param handler A function which operates on the future result to provide the result of the returned future
     */
    public VTask awaitAndContinue(Consumer<T> handler) {
        final var taskSource = new VTaskSource(this::cancelIfRunning);
        await(result -> {
            // Don't try to cancel if the awaiter fulfills itself
            taskSource.CancelHandler = null;

            handler.accept(result);
            taskSource.setFulfilled();
        });

        return taskSource.getTask();
    }

    /**
     * Creates an awaiter for the future result to be translated for the current synthronization context
     * and used as an argument to the specified handler.
     * The created awaiter is cancelled if this awaiter is cancelled.
     *
     * @param handler A function which operates on the future result to provide the result of the returned future
     */
    public <S> Task<S> awaitAndContinueTask(Function<T, Task<S>> handler) {
        final var taskSource = new TaskSource<S>(this::cancelIfRunning);
        await(result -> {
            final var f = handler.apply(result);

            // This task has already completed here, so cancellation of the returned task is
            // redirected to the inner task.
            taskSource.CancelHandler = f::cancelIfRunning;
            // The inner task's result becomes the returned task's result.
            f.await(taskSource::setResult);
        });

        return taskSource.getTask();
    }

    /**
     * Creates an awaiter for the future result to be translated for the current synthronization context
     * and used as an argument to the specified handler.
     * The created awaiter is cancelled if this awaiter is cancelled, or the returned awaiter is cancelled.
     *
     * @param handler A function which operates on the future result to provide the result of the returned future
     */
    public VTask awaitAndContinueVTask(Function<T, VTask> handler) {
        final var taskSource = new VTaskSource(this::cancelIfRunning);
        await(x -> {
            final var f = handler.apply(x);

            // Cancellation is redirected as in awaitAndContinueTask. The returned task is
            // fulfilled when the inner VTask completes.
            taskSource.CancelHandler = f::cancelIfRunning;
            f.await(taskSource::setFulfilled);
        });

        return taskSource.getTask();
    }
}
