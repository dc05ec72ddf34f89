package com.bellavio.helpers.async.dispatcher;

/**
 * A dispatcher that synchronizes on a given object, and then runs the given Runnables directly.
 */
public class LockingDispatcher extends SimpleDispatcher
{
    public final Object Lock;

    public LockingDispatcher(Object lock)
    {
        this.Lock=lock;
    }

    @Override
    protected void dispatchImpl(Runnable run)
    {
        // Runs synchronously on the caller's thread while holding Lock; dispatch returns only
        // after run has finished.
        synchronized(Lock)
        {
            if (hasEnded()) throw new IllegalStateException("Already ended");
            
            //Making sure the thread interrupted flag isn't changed by other things
            boolean wasInterrupted=Thread.interrupted(); //Clear interruption flag.
            
            Dispatcher old=threadDispatcher.get();
            
            threadDispatcher.set(this);
            try
            {
                run.run();
            }
            finally
            {
                // Restores the previous binding, so nested dispatches keep the outer dispatcher,
                // and the interrupted status, even when run throws.
                threadDispatcher.set(old);
                
                if (wasInterrupted) Thread.currentThread().interrupt();
            }
        }
    }
}
