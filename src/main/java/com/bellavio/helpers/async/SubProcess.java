package com.bellavio.helpers.async;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.async.dispatcher.DispatcherKeepAliveToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for work on its own thread that reports back to the dispatcher of the constructing thread.
 */
public abstract class SubProcess
{
    protected final Dispatcher dispatcher;
    protected Thread _thread;

    /**
     * One token per started thread that has not yet returned; an ended thread may still run beside
     * a newly started one.
     */
    private final List<DispatcherKeepAliveToken> _keepAliveTokens = new ArrayList<>();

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
        _keepAliveTokens.add(dispatcher.createKeepAliveToken());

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
        // Started only once start(thread) has accepted it, so a refused start runs nothing.
        start(thread);
        thread.start();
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
        // A token is disposed on the dispatcher thread, not on the worker thread. Each returning
        // thread releases one, so the tokens of all started threads are released.
        dispatcher.dispatch(() -> {
            _keepAliveTokens.remove(0).dispose();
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
