package com.bellavio.helpers.async;

import com.bellavio.helpers.async.dispatcher.Dispatcher;

import java.time.Duration;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A task without a result. Its handlers are plain Runnables.
 */
public final class VTask extends TaskBase<Runnable>
    {
        /**
         * One shared completed task: await on it runs handlers immediately, and cancel throws.
         */
        public static final VTask COMPLETED_TASK = new VTask();

        public VTask(Runnable cancelHandler, Consumer<Runnable> resultSetter)
        {
            super(cancelHandler, resultSetter);
        }

        public VTask()
        {
        }

        @Override
        protected Runnable getCompleter(Runnable complete)
        {
            // The completer is complete itself, so fulfilling a cancelled or already completed
            // task throws.
            return complete;
        }

        @Override
        protected void call(Runnable runner)
        {
            runner.run();
        }

        /**
         * Creates a task that gets fulfilled after a delay of zero seconds.
         */
        public static VTask yield()
        {
            return VTask.delay(0);
        }

        public static VTask runAsync(Runnable runner) {
            var taskSource = new VTaskSource();

            // The runnable is wrapped as a supplier returning null, and that result is ignored
            // when fulfilling.
            taskSource.CancelHandler = Dispatcher.getForCurrentThread().runWorker(() -> {
                runner.run();
                return null;
            }, x -> taskSource.setFulfilled(), null, 0);
            return taskSource.getTask();
        }

        public static VTask runHybridAsync(Runnable runner, float secondsBeforeAsync) {
            var taskSource = new VTaskSource();

            taskSource.CancelHandler = Dispatcher.getForCurrentThread().runWorker(() -> {
                runner.run();
                return null;
            }, x -> taskSource.setFulfilled(), null, secondsBeforeAsync);
            return taskSource.getTask();
        }

        /**
         * Creates a 'countdown' task that gets fulfilled after the specified number of seconds.
         */
        public static VTask delay(float seconds) {
            var taskSource = new VTaskSource();
            var task = taskSource.getTask();

            taskSource.CancelHandler = Dispatcher.getForCurrentThread().delay(seconds, taskSource::setFulfilled);
            return task;
        }

        /**
         * Creates a 'countdown' task that gets fulfilled after the specified duration.
         */
        public static VTask delay(Duration duration){
            // Sub-millisecond parts are dropped: 2500 ms gives 2.5 seconds.
            return delay(duration.toMillis() / 1000.0f);
        }

        /**
         * Registers a handler that returns a result after the current task has completed.
         */
        public <S> Task<S> awaitAndContinue(Supplier<S> handler) {
            // Until this task completes, cancelling the returned task cancels this one.
            var taskSource = new TaskSource<S>(this::cancelIfRunning);
            await(() -> taskSource.setResult(handler.get()));
            return taskSource.getTask();
        }

        /**
         * Registers a handler that will execute after the current task has completed.
         */
        public VTask awaitAndContinue(Runnable handler) {
            var taskSource = new VTaskSource(this::cancelIfRunning);
            await(() -> {
                // This task has completed, so cancellation of the returned task no longer needs to
                // reach it.
                taskSource.CancelHandler = null;
                handler.run();

                // The handler may have cancelled the returned task, and it is fulfilled only if it
                // was not.
                if (!taskSource.getTask().isCancelled())
                    taskSource.setFulfilled();
            });
            return taskSource.getTask();
        }

        /**
         * Registers a handler that will turn the current task into another task.
         * The returned task will not be completed until this task and the task
         * returned by the handler have both completed.
         */
        public <S> Task<S> awaitAndContinueTask(Supplier<Task<S>> handler) {
            var taskSource = new TaskSource<S>(this::cancelIfRunning);
            await(() -> {
                // While the handler runs, cancelling the returned task reaches neither this
                // completed task nor the inner one, which does not exist yet.
                taskSource.CancelHandler = null;
                var task = handler.get();

                taskSource.CancelHandler = task::cancelIfRunning;
                task.await(taskSource::setResult);
            });

            return taskSource.getTask();
        }

        /**
         * Registers a handler that will turn the current task into another VTask.
         * The returned VTask will not be completed until this task and the task
         * returned by the handler have both completed.
         */
        public VTask awaitAndContinueVTask(Supplier<VTask> handler){
            var taskSource = new VTaskSource(this::cancelIfRunning);
            await(() -> {
                var task = handler.get();

                // From here on, cancelling the returned task cancels the inner task.
                taskSource.CancelHandler = task::cancelIfRunning;
                // Clear the cancel handler before the inner task's completion is passed on.
                task.await(() -> taskSource.CancelHandler = null);
                // Handlers run in registration order, so this runs after the cancel handler has
                // been cleared.
                task.await(taskSource::setFulfilled);
            });
            return taskSource.getTask();
        }
    }
