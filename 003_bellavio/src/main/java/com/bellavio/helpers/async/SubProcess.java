package com.bellavio.helpers.async;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.async.dispatcher.DispatcherKeepAliveToken;

/**
 * Base for work on its own thread that reports back to the dispatcher of the constructing thread.
 */
public abstract class SubProcess
{
    protected final Dispatcher dispatcher;
    protected Thread _thread;

    private DispatcherKeepAliveToken _keepAliveToken;

    public SubProcess()
    {
        dispatcher = Dispatcher.getForCurrentThread();
    }

    protected void start(Thread thread)
    {
        Misc.notNull(thread);

        // A process can be started only while no thread is set.
        if (_thread != null)
            throw new IllegalStateException("Already started");

        // Keeps the dispatcher alive while the worker thread runs; onThreadEnds releases it.
        _keepAliveToken = dispatcher.createKeepAliveToken();

        _thread = thread;
    }

    protected void start(String name, Runnable runner, boolean daemon)
    {
        Thread thread = new Thread(() -> {
            try
            {
                runner.run();
            }
            finally
            {
                // Placed in finally so the token is released even when runner throws.
                onThreadEnds();
            }
        }, name);
        thread.setDaemon(daemon);
        thread.start();

        start(thread);
    }

    protected void start(String name, Runnable runner)
    {
        // Daemon by default, so a running worker does not keep the JVM alive.
        start(name, runner, true);
    }

    /**
     * Releases the dispatcher keep-alive token once the worker thread has returned.
     */
    protected void onThreadEnds()
    {
        // The token is disposed on the dispatcher thread, not on the worker thread.
        dispatcher.dispatch(() -> {
            _keepAliveToken.dispose();
        });
    }

    public void end()
    {
        if (_thread == null)
            throw new IllegalStateException("Already ended");
        // end clears _thread at once, so wrapped callbacks stop running. The keep-alive token is
        // released only when the thread actually returns.
        _thread.interrupt();
        onEnd();
    }

    /**
     * Marks the process as ended, so callbacks created by wrap no longer execute.
     */
    protected void onEnd()
    {
        _thread = null;
    }

    protected void post(Runnable runner)
    {
        dispatcher.dispatch(wrap(runner));
    }

    protected boolean isRunning()
    {
        if (_thread != null)
            return true;
        return false;
    }

    /**
     * Wraps an action so it only runs while the process has not ended.
     */
    protected Runnable wrap(Runnable runner)
    {
        return () -> {
            if (isRunning())
                runner.run();
        };
    }
}
