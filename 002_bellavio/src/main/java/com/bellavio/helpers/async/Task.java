package com.bellavio.helpers.async;

import com.bellavio.helpers.async.dispatcher.Dispatcher;

import java.time.Duration;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A task that completes with a value of type T, which is passed to every handler registered
 * through await.
 */
public class Task<T> extends TaskBase<Consumer<T>> {
    protected T result;

    public Task(Runnable cancelHandler, Consumer<Consumer<T>> resultSetter) {
        super(cancelHandler, resultSetter);
    }

    /**
     * Creates a task that is already completed, so get works at once and handlers passed to await
     * run immediately.
     */
    public Task(T result) {
        this.result = result;
    }

    @Override
    protected Consumer<T> getCompleter(Runnable complete) {
        // A value arriving after cancellation is not stored, and complete then throws because the
        // task is no longer running.
        return x -> {
            if (isRunning())
                result = x;
            complete.run();
        };
    }

    @Override
    protected void call(Consumer<T> runner) {
        runner.accept(result);
    }

    public T get() {
        // Throws both while running and after cancellation.
        if (!isCompleted())
            throw new IllegalStateException("Cannot get the result of a task that has not completed");
        return result;
    }

    public static <T> Task<T> runAsync(Supplier<T> runner) {
        var taskSource = new TaskSource<T>();

        taskSource.CancelHandler = Dispatcher.getForCurrentThread().runWorker(
                runner, taskSource::setResult, null, 0);
        return taskSource.getTask();
    }

    public static <T> Task<T> runHybridAsync(Supplier<T> runner, float secondsBeforeAsync) {
        var taskSource = new TaskSource<T>();

        taskSource.CancelHandler = Dispatcher.getForCurrentThread().runWorker(
                runner, taskSource::setResult, null, secondsBeforeAsync);
        return taskSource.getTask();
    }

    /**
     * Creates a task that completes with the specified result after the specified number of seconds.
     */
    public static <T> Task<T> delay(float seconds, T result) {
        var taskSource = new TaskSource<T>();
        var task = taskSource.getTask();

        taskSource.CancelHandler = Dispatcher.getForCurrentThread().delay(seconds, () -> taskSource.setResult(result));
        return task;
    }

    /**
     * Creates a task that completes with the specified result after the specified duration.
     */
    public static <T> Task<T> delay(Duration duration, T result){
        // Sub-millisecond parts are dropped: 1500 ms gives 1.5 seconds, and 0.9 ms gives 0.
        return delay(duration.toMillis() / 1000.0f, result);
    }

    /**
     * Registers a handler that will turn the result of this task into the result of a new task.
     * Returns the new task.
     */
    public <S> Task<S> awaitAndTranslate(Function<T, S> handler) {
        // Until this task completes, cancelling the returned task cancels this one.
        var taskSource = new TaskSource<S>(this::cancelIfRunning);
        await(result -> taskSource.setResult(handler.apply(result)));

        return taskSource.getTask();
    }

    /**
     * Registers a void handler.
     */
    public VTask awaitAndContinue(Consumer<T> handler) {
        var taskSource = new VTaskSource(this::cancelIfRunning);
        await(result -> {
            // This task has completed by now, so the returned task's cancellation no longer needs
            // to reach it.
            taskSource.CancelHandler = null;
            handler.accept(result);
            taskSource.setFulfilled();
        });

        return taskSource.getTask();
    }

    /**
     * Registers a handler that will turn the result of the current task into another task.
     * Cancelling the returned task cancels this task or, once the handler has run, the inner task.
     */
    public <S> Task<S> awaitAndContinueTask(Function<T, Task<S>> handler) {
        var taskSource = new TaskSource<S>(this::cancelIfRunning);
        await((result) -> {
            var task = handler.apply(result);

            // From here on, cancelling the returned task cancels the inner task instead of this
            // completed one.
            taskSource.CancelHandler = task::cancelIfRunning;
            task.await(taskSource::setResult);
        });

        return taskSource.getTask();
    }

    /**
     * Registers a handler that will turn the result of the current task into another task.
     * Cancelling the returned task cancels this task or, once the handler has run, the inner task.
     */
    public VTask awaitAndContinueVTask(Function<T, VTask> handler) {
        var taskSource = new VTaskSource(this::cancelIfRunning);
        await(x -> {
            var task = handler.apply(x);

            taskSource.CancelHandler = task::cancelIfRunning;
            task.await(taskSource::setFulfilled);
        });
        return taskSource.getTask();
    }
}
