package com.bellavio.helpers.async;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.dispatcher.Dispatcher;

public abstract class SubProcess {

    protected final Dispatcher dispatcher;
    protected Thread thread;
    private Disposable keepAliveToken;

    public SubProcess(){
        this.dispatcher = Dispatcher.getForCurrentThread();
        // The token keeps the dispatcher's event loop alive until onThreadEnds disposes it.
        this.keepAliveToken = dispatcher.createKeepAliveToken();
    }

    /**
     * Sets the thread that will be ended in {@link #end()}.
     * The thread should stop execution immediately when it receives an interrupt command.
     * Must be called on the dispatcher thread.
     * @param thread The thread.
     */
    protected void start(Thread thread) { this.thread = thread; }

    /**
     * Starts a background thread that will call {@link #onThreadEnds()} when finished.
     * Must be called on the dispatcher thread.
     * @param name The name of the thread. For debugging purposes.
     * @param runner The function to run.
     */
    protected void start(String name, Runnable runner)
    {
        // The finally block makes sure the loop is released even when runner throws.
        start(Misc.startDaemonThread(name, () -> {
            try { runner.run(); }
            finally { onThreadEnds(); }
        }));
    }

    /**
     * Called on the background thread when it has ended.
     */
    protected void onThreadEnds() { dispatcher.dispatch(keepAliveToken::dispose); }

    /**
     * Interrupts the thread. The event loop is kept alive until {@link #onThreadEnds()}.
     * Must be called on the dispatcher thread and not on the subprocess thread.
     */
    public void end()
    {
        // A second end() throws because onEnd clears thread.
        if (thread == null)
            throw new IllegalStateException("Already ended");
        thread.interrupt();
        onEnd();
    }

    protected void onEnd() { thread = null; }

    protected void post(Runnable runner) { dispatcher.dispatch(wrap(runner)); }

    /**
     * Wrapped actions are skipped once end() has cleared thread; the check happens when the action
     * runs, not when it is posted.
     */
    protected Runnable wrap(Runnable runner) { return () -> { if (thread != null) runner.run(); }; }
}
