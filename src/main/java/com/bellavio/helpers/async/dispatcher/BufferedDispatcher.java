package com.bellavio.helpers.async.dispatcher;

import java.util.ArrayList;
import java.util.List;

public abstract class BufferedDispatcher extends Dispatcher
{
    private final Runnable dispatchMe;
    
    public BufferedDispatcher()
    {
        // Created once, so every startDispatching call hands over the same Runnable.
        dispatchMe=this::onDispatch;
    }
    
    private final Object lockBuffer=new Object();
    /** true while a call of onDispatch() has been scheduled but hasn't yet taken the buffer; further tasks are then only added to {@link #buffer} */
    private boolean bufferInvoked=false;
    /** Tasks waiting to be run by the next onDispatch() */
    private List<Runnable> buffer=new ArrayList<Runnable>();

    
    @Override
    protected final void dispatchImpl(Runnable run)
    {
        synchronized(lockBuffer)
        {
            buffer.add(run);

            // A call of onDispatch() is already pending and will pick this task up, so only the
            // first task of a batch schedules one.
            if (bufferInvoked) return;
            bufferInvoked=true;
        }

        // Called outside the lock, so the scheduler never runs while lockBuffer is held.
        startDispatching(dispatchMe);
    }
    
    /** Schedules the given runnable to be run, e.g. on the next event. */
    protected abstract void startDispatching(Runnable dispatchMe);
    
    /** Internal method: Called when the next batch of queued events should be executed. */
    protected void onDispatch()
    {
        threadDispatcher.set(this);

        List<Runnable> batch;
        synchronized(lockBuffer)
        {
            // Cleared together with taking the buffer under the lock. A task added right after
            // then schedules a new onDispatch() instead of waiting in a buffer nobody will read.
            bufferInvoked=false;
            // A new list each time: a task that waits in a modal dialog runs a nested
            // onDispatch(), which must not touch the batch this call is still running.
            batch=buffer;
            buffer=new ArrayList<Runnable>();
        }

        // Runs outside the lock, so tasks may dispatch more tasks. Those go into the new list
        // and the next onDispatch().
        for(Runnable runner : batch) runner.run();
    }
}
