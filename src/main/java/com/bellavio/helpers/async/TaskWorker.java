package com.bellavio.helpers.async;

/**
 * Runs work on a background thread and hands its result out as a {@link Task}. Cancelling the
 * task aborts the work.
 *
 * @param <T> The type of the result this worker produces.
 */
public abstract class TaskWorker<T>
{
    protected final AsyncWorker<T> asyncWorker;
    private final TaskSource<T> taskSource;

    public TaskWorker(String threadName)
    {
        asyncWorker = new AsyncWorker<T>(threadName)
        {
            @Override
            protected T doWork()
            {
                return TaskWorker.this.doWork();
            }

            @Override
            protected void onDone(T result)
            {
                TaskWorker.this.onDone(result);
            }

            @Override
            protected void onAbort()
            {
                super.onAbort();
                TaskWorker.this.onAbort();
            }

            @Override
            protected void handleCancelled(T result)
            {
                TaskWorker.this.handleCancelled(result);
            }
        };
        taskSource = new TaskSource<>(() -> {
            if (asyncWorker.isRunning())
                asyncWorker.abort();
        });
    }

    /**
     * Executes work on the worker thread and returns the result.
     */
    protected abstract T doWork();

    /**
     * Called on the source thread when the work has finished; completes the task with the result.
     */
    protected void onDone(T result)
    {
        taskSource.setResult(result);
    }

    /**
     * Called on the source thread when the work was aborted; cancels the task.
     */
    protected void onAbort()
    {
        taskSource.getTask().cancelIfRunning();
    }

    /**
     * Called on the source thread with the result of aborted work.
     */
    protected void handleCancelled(T result) {}

    /**
     * Starts the work. Must be called on a thread with a dispatcher, once.
     */
    public Task<T> startTask()
    {
        asyncWorker.execute();
        return taskSource.getTask();
    }
}
