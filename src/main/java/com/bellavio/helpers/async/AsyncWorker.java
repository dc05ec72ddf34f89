package com.bellavio.helpers.async;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.async.dispatcher.Dispatcher;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Execute work on background thread.
 *  
 * @param <T> The type of the result this worker produces.
 */
public abstract class AsyncWorker<T>
{
    /**
     * Captured on the constructing thread; posted actions, onDone and handleCancelled are tied to
     * it.
     */
    protected final Dispatcher dispatcher;
    protected final String threadName;

    private boolean started;
    /**
     * Non-null exactly while work runs. Set by execute, cleared on completion or abort, and
     * checked by every post to decide whether its action runs.
     */
    private Runnable aborter;

    public AsyncWorker(String threadName)
    {
        this.dispatcher = Dispatcher.getForCurrentThread();
        this.threadName = threadName;
    }
    
    /**
     * Aborts the execution if it has not yet finished.
     * This prevents the onDone function from being called.
     * Must be called on the dispatcher thread while the worker is running.
     */
    public void abort()
    {
        // Also throws before execute, after completion and after a previous abort.
        if (aborter == null)
            throw new IllegalStateException("Cannot abort a worker that is not working");

        onAbort();
    }

    /**
     * Overrides must call this; otherwise aborter stays set, isRunning stays true and posted
     * actions keep running.
     */
    protected void onAbort()
    {
        aborter.run();
        aborter = null;
    }

    /**
     * Invokes an action on the dispatcher thread.
     * The action will fail to run when {@link #abort()} has been called before the event could be processed.
     *
     * @param action The action to invoke.
     * Cannot be null.
     */
    protected void post(Runnable action) { post(action, null); }

    /**
     * Invokes an action on the dispatcher thread.
     * The action will fail to run when {@link #abort()} has been called before the event could be processed.
     * In this case, the alternative cancel action will be called instead.
     * This can be used for example to free up used resources.
     *
     * @param action The action to invoke.
     * Cannot be null.
     * @param onCancelled The action that is invoked instead if this post operation has been "cancelled".
     */
    protected void post(Runnable action, Runnable onCancelled)
    {
        Misc.notNull(action, "action");
        dispatcher.dispatch(() -> {
            // The aborter is checked when the action runs on the dispatcher, not when it is
            // posted.
            if (aborter != null)
                action.run();
            else if (onCancelled != null)
                onCancelled.run();
        });
    }

    /**
     * Invokes an action on the dispatcher thread and wait for the action to be completed.
     * The action will fail to run when {@link #abort()} has been called before the event could be processed.
     * The current thread must not be the dispatcher thread to prevent a deadlock!
     *
     * @param action The action to invoke.
     * The action must call the continue method delegate to continue the wait.
     * Cannot be null.
     * @throws InterruptedException The wait was interrupted.
     */
    protected void postBlocking(Consumer<Runnable> action) throws InterruptedException { postBlocking(action, null); }

    /**
     * Invokes an action on the dispatcher thread and wait for the action to be completed.
     * The action will fail to run when {@link #abort()} has been called before the event could be processed.
     * In this case, the alternative cancel action will be called instead.
     * This can be used for example to free up used resources.
     * The current thread must not be the dispatcher thread to prevent a deadlock!
     *
     * @param action The action to invoke.
     * The action must call the continue method delegate to continue the wait.
     * Cannot be null.
     * @param onCancelled The action that is invoked instead if this post wait operation has been cancelled.
     * @throws InterruptedException The wait was interrupted.
     */
    protected void postBlocking(Consumer<Runnable> action, Consumer<Runnable> onCancelled) throws InterruptedException {
        Misc.notNull(action, "action");
        // The calling thread resumes only when continuer is run, so whichever branch runs must
        // call it.
        dispatcher.dispatchCreateWaiter(continuer -> {
            if (aborter != null)
                action.accept(continuer);
            else if (onCancelled != null)
                onCancelled.accept(continuer);
            else
                continuer.run();
        }).waitBlockingInterruptible();
    }

    /**
     * Invokes an action on the dispatcher thread and wait for the task it returns to be completed.
     * The action will fail to run when {@link #abort()} has been called before the event could be processed.
     * The current thread must not be the dispatcher thread to prevent a deadlock!
     *
     * @param action The action to invoke.
     * Cannot be null.
     * @throws InterruptedException The wait was interrupted.
     */
    protected void postBlocking(Supplier<VTask> action) throws InterruptedException
    {
        Misc.notNull(action);
        dispatcher.dispatchCreateWaiter(continuer -> {
            // The waiting thread is released when the returned task completes, or at once after an
            // abort.
            if (aborter != null)
                action.get().await(continuer);
            else
                continuer.run();
        }).waitBlockingInterruptible();
    }

    /**
     * The supplier runs on the dispatcher thread; its value is stored before continuer releases
     * the caller.
     */
    protected <V> V postBlockingGet(Supplier<V> supplier) throws InterruptedException
    {
        Mutable<V> wrapper = new Mutable<>(null);
        postBlocking(x -> {
            wrapper.Value = supplier.get();
            x.run();
        });

        return wrapper.Value;
    }

    /**
     * Whether the worker is still running.
     * Must be called on the dispatcher thread.
     *
     * @return True if the worker is still running.
     */
    public boolean isRunning() { return aborter != null; }

    /**
     * Executes work on the worker thread and returns the result.
     *
     * @return The result.
     */
    protected abstract T doWork();

    /**
     * Called on the source thread when the work has finished.
     *
     * @param result The work's result.
     */
    protected abstract void onDone(T result);

    /**
     * Called on the source thread when the work was aborted.
     *
     * @param result The work's result.
     */
    protected void handleCancelled(T result) {}

    /**
     * Performs the work on a worker thread and calls {@link #onDone(Object)} when it has completed.
     * It is illegal to run this function more than once on a worker.
     * Must be called on the dispatcher thread.
     */
    public void execute()
    {
        // started is never reset, so a worker runs at most once, even after an abort.
        if (started)
            throw new IllegalStateException("Already started");
        
        started = true;

        // The done callback clears aborter before onDone, so isRunning is already false inside
        // onDone.
        aborter = executeImpl(x -> {
            aborter = null;
            onDone(x);
        });
    }

    /**
     * Starts the work on a worker thread and returns the action that aborts it.
     */
    protected Runnable executeImpl(Consumer<T> onDone)
    {
        // handleCancelled is passed as the cancel callback and receives the result of aborted
        // work.
        return dispatcher.runWorker(this::doWork, onDone, this::handleCancelled, threadName, 0.0F);
    }
}
