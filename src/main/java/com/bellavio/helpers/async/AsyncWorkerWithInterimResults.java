package com.bellavio.helpers.async;

import java.util.List;
import java.util.function.Consumer;

/**
 * An {@link AsyncWorker} whose work can publish interim results, which are handed in batches to
 * {@link #process(List)} on the dispatcher thread while the worker is running.
 *
 * @param <T> The type of the result this worker produces.
 * @param <V> The type of the interim results.
 */
public abstract class AsyncWorkerWithInterimResults<T, V> extends AsyncWorker<T>
{
    /** Set on the worker thread before doWork runs. */
    private Consumer<V> publisher;

    public AsyncWorkerWithInterimResults(String threadName)
    {
        super(threadName);
    }

    /**
     * Publishes an interim result. Must be called from {@link #doWork()}.
     */
    protected void publish(V value)
    {
        publisher.accept(value);
    }

    /**
     * Called on the dispatcher thread with the interim results published since the last call.
     * Not called any more once the worker has been aborted.
     */
    protected abstract void process(List<V> chunk);

    @Override
    protected Runnable executeImpl(Consumer<T> onDone)
    {
        return dispatcher.runWorkerWithInterimResults((Consumer<V> publish) -> {
            publisher = publish;
            return doWork();
        }, chunk -> {
            if (isRunning())
                process(chunk);
        }, onDone, threadName, 0.0F);
    }
}
