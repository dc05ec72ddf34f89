package com.bellavio.helpers.async;

import com.bellavio.helpers.async.dispatcher.Dispatcher;

import java.time.Duration;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A task without a result, whose awaiters are plain Runnables.
 */
public final class VTask extends TaskBase<Runnable> {

    /**
     * One shared instance, built by the no-arg constructor.
     */
    public static final VTask COMPLETED_TASK = new VTask();

    /**
     * Creates a new runner object
     *
     * @param cancelProc    A method to call when cancelled
     * @param resultSetter  The delegate used internally set the result and complete the runner for a sync-context
     */
    public VTask(Runnable cancelProc, Consumer<Runnable> resultSetter) {
        super(cancelProc, resultSetter);
    }

    /**
     * Creates an already-completed runner object
     */
    public VTask() { }

    @Override
    protected Runnable getCompleter(Runnable complete) {
        // There is no value to store, so the completion itself serves as the completer.
        return complete;
    }

    @Override
    protected void call(Runnable runner) {
        runner.run();
    }

    /**
     * Yields execution to another workers and returns when this is next run or processed.
     */
    public static VTask yield() {
        // A zero-second delay, so completion goes through the dispatcher's delay.
        return delay(0);
    }

    /**
     * Runs the specified method as a fully a-sync runner on the current thread.
     * All statements within the method will be run off the active thread if the implementation supports it.
     *
     * @return A runner which completes upon the method completing
     */
    public static VTask runAsync(Runnable runner) {
        final var taskSource = new VTaskSource();
        taskSource.CancelHandler = Dispatcher.getForCurrentThread()
            .runWorker(() -> {
                runner.run();
                return null;
            }, x -> taskSource.setFulfilled(), null, 0);

        return taskSource.getTask();
    }

    /**
     * Runs the specified method as a hybrid sync/a-sync task on the current thread.
     * The method will run on the active thread until the specified delay is reached, regardless of if it has finished.
     * After the delay is reached, the task will be processed fully a-sync until the method completes.
     *
     * @return A runner which is completed when the method completes
     */
    public static VTask runHybridAsync(Runnable runner, float secondsBeforeAsync) {
        final var taskSource = new VTaskSource();
        taskSource.CancelHandler = Dispatcher.getForCurrentThread().runWorker(() -> {
            runner.run();
            return null;
        }, x -> taskSource.setFulfilled(), null, secondsBeforeAsync);

        return taskSource.getTask();
    }

    /**
     * Returns a future object which will be fulfilled after the specified delay
     */
    public static VTask delay(double seconds) {
        final var taskSource = new VTaskSource();
        final var future = taskSource.getTask();
        // Cancelling the task disposes the pending delay.
        taskSource.CancelHandler = Dispatcher.getForCurrentThread()
            .delay(seconds, taskSource::setFulfilled)::dispose;

        return future;
    }

    /**
     * Returns a future object which will be fulfilled after the specified delay
     */
    public static VTask delay(Duration duration) {
        // Double division: 250 ms gives 0.25 s. Any sub-millisecond part of the Duration is
        // dropped.
        return delay(duration.toMillis() / 1000.0);
    }

    /**
     * Creates an awaiter for the future to complete for the current synchronization context
     * and used as an argument to the specified handler.
     * The created awaiter is cancelled if this awaiter is cancelled.
     *
     * @param handler A function which operates on the future result to provide the result of the returned future
     */
    public <S> Task<S> awaitAndContinue(Supplier<S> handler) {
        // Cancelling the returned task cancels this one while it is still running.
        final var taskSource = new TaskSource<S>(this::cancelIfRunning);
        await(() -> taskSource.setResult(handler.get()));

        return taskSource.getTask();
    }

    /**
     * Creates an awaiter for the future to complete for the current synchronization context
     * and used as an argument to the specified handler.
     * The created awaiter is cancelled if this awaiter is cancelled, or the returned awaiter is cancelled.
     *
     * @param handler A function which operates on the future result to provide the result of the returned future
     */
    public VTask awaitAndContinue(Runnable handler) {
        final var taskSource = new VTaskSource(this::cancelIfRunning);
        await(() -> {
            // Don't try to cancel if the awaiter fulfills itself
            taskSource.CancelHandler = null;

            // The handler may cancel the returned task. With CancelHandler cleared, that cancel no
            // longer reaches this task.
            handler.run();

            // Only fulfill it if it wasn't cancelled
            if (!taskSource.getTask().isCancelled())
                taskSource.setFulfilled();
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
    public <S> Task<S> awaitAndContinueTask(Supplier<Task<S>> handler) {
        final var taskSource = new TaskSource<S>(this::cancelIfRunning);
        await(() -> {
            // This task is done, so there is nothing left to cancel here
            taskSource.CancelHandler = null;

            final var f = handler.get();
            // From here on, cancelling the returned task goes to the inner task.
            taskSource.CancelHandler = f::cancelIfRunning;
            f.await(taskSource::setResult);
        });

        return taskSource.getTask();
    }

    /**
     * Creates an awaiter for the future to complete for the current synthronization context
     * and used as an argument to the specified handler.
     * The created awaiter is cancelled if this awaiter is cancelled, or the returned awaiter is cancelled.
     *
     * @param handler A function which operates on the future result to provide the result of the returned future
     */
    public VTask awaitAndContinueVTask(Supplier<VTask> handler) {
        final var taskSource = new VTaskSource(this::cancelIfRunning);
        await(() -> {
            var f = handler.get();
            // While f runs, cancellation goes to f. The awaiter that clears the handler is
            // registered before the one that fulfils.
            taskSource.CancelHandler = f::cancelIfRunning;
            f.await(() -> taskSource.CancelHandler = null);
            f.await(taskSource::setFulfilled);
        });

        return taskSource.getTask();
    }
}
