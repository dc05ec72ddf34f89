/*
 * Runs each piece of background work on its own daemon thread and hands the result back through
 * the owning Dispatcher, holding a keep-alive token until the callback or exception report has
 * run. If secondsUntilAsync is positive, the calling thread waits on the earlyResult monitor for
 * up to that long and, when the result arrives in time, calls onDone itself. The returned Runnable
 * cancels by setting a flag and interrupting the worker.
 */
package com.bellavio.helpers.async.dispatcher;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.Stopwatch;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Most basic implementation of {@link WorkDistributor} which runs the Runnable on a new daemon
 * thread, and then handles the callback in the dispatcher.
 */
class DaemonThreadWorkDistributor implements WorkDistributor
{
    private final Dispatcher dispatcher;
    
    DaemonThreadWorkDistributor(Dispatcher dispatcher)
    {
        this.dispatcher=dispatcher;
    }

    @Override
    public <T> Runnable runWorker(Supplier<T> work, Consumer<T> onDone, Consumer<T> handleCancelled, String activity, float secondsUntilAsync)
    {
        // Disposed on every exit path below, so a dispatcher that waits for its tokens does not
        // end while the work or its callback is pending.
        Disposable keepAliveToken=dispatcher.createKeepAliveToken();
        
        Mutable<T> earlyResult=new Mutable<>();
        // Whichever of the worker and the caller clears this first, under the earlyResult lock,
        // decides who delivers the result.
        MutableBool earlyResultRelevant=new MutableBool(secondsUntilAsync>0);
        MutableBool cancelled=new MutableBool(false);
        long workStopwatch=Stopwatch.start();
        Thread thread=Misc.startDaemonThread(activity==null?"Async Worker":activity,() ->
        {
            T result;
            try
            {
                result=work.get();
            }
            catch(Exception e)
            {
                dispatcher.dispatch(() -> {
                    try
                    {
                        dispatcher.handleUnhandledException(e);
                    }
                    finally
                    {
                        keepAliveToken.dispose();
                    }
                });
                
                return;
            }

            synchronized(earlyResult)
            {
                // The caller is still waiting: hand over the result, wake it and return without
                // dispatching.
                if (earlyResultRelevant.Value)
                {
                    earlyResult.Value=result;
                    earlyResultRelevant.Value=false;
                    earlyResult.notifyAll();
                    return;
                }
            }
            
            dispatcher.dispatch(() -> {
                try
                {
                    // Set by the returned canceller; a cancelled run skips onDone.
                    if (!cancelled.Value)
                    {
                        Log.print((activity==null?"Async work":activity)+" finished in "+Stopwatch.getMillis(workStopwatch)+" ms",Log.LOG_DEVELOPER,Log.FLAG_SPAM);
                        onDone.accept(result);
                    }
                    else if (handleCancelled!=null) handleCancelled.accept(result);
                }
                finally
                {
                    keepAliveToken.dispose();
                }
            });
        });
        
        if (secondsUntilAsync>0)
        {
            synchronized(earlyResult)
            {
                try
                {
                    // The timeout is truncated to milliseconds, e.g. 0.25 s waits 250 ms.
                    if (earlyResultRelevant.Value) earlyResult.wait((long)(secondsUntilAsync*1000));
                    // The worker cleared the flag, so the result is in earlyResult and onDone runs
                    // synchronously on this thread.
                    if (!earlyResultRelevant.Value)
                    {
                        try
                        {
                            onDone.accept(earlyResult.Value);
                        }
                        finally
                        {
                            keepAliveToken.dispose();
                        }
                        
                        return () -> {throw new IllegalStateException("already cancelled");};
                    }
                    // Timed out without a result: clearing the flag makes the worker dispatch
                    // onDone itself when it finishes.
                    earlyResultRelevant.Value=false;
                }
                catch(InterruptedException e)
                {
                    // Nobody waits any longer, so the worker dispatches its result itself.
                    earlyResultRelevant.Value=false;
                    Thread.currentThread().interrupt();
                }
            }
        }

        return () -> {
            // The first call sets the flag and interrupts the worker; the work stops early only if
            // it reacts to interruption.
            if (cancelled.Value) throw new IllegalStateException("already cancelled");
            cancelled.Value=true;
            thread.interrupt();
        };
    }
    
    
    @Override
    public <T,V> Runnable runWorkerWithInterimResults(Function<Consumer<V>,T> work, Consumer<List<V>> onInterimResult, Consumer<T> onDone, String activity, float secondsUntilAsync)
    {
        //Wrap our list of results in a consumer
        Consumer<V> publisher=new Consumer<V>()
        {
            final Object lock=new Object();
            List<V> asyncList=new ArrayList<>();
            boolean pushed=false;
            
            @Override
            public void accept(V elem)
            {
                synchronized(lock)
                {
                    asyncList.add(elem);
                    // Only the first element after a drain dispatches one, e.g. publishing a, b
                    // and c before the dispatcher runs gives a single onInterimResult call with
                    // [a, b, c].
                    if (pushed) return;
                    pushed=true;
                }
                
                dispatcher.dispatch(() -> {
                    List<V> workingList;
                    synchronized(lock)
                    {
                        // Swapped under the lock, so elements published during onInterimResult go
                        // to the new list and schedule the next drain.
                        workingList=asyncList;
                        asyncList=new ArrayList<>();
                        pushed=false;
                    }
                    
                    onInterimResult.accept(workingList);
                });
            }
        };
        
        
        // Uses the four-argument runWorker, so a cancelled run's result is dropped.
        return dispatcher.runWorker(() -> work.apply(publisher),onDone,activity,secondsUntilAsync);
    }
}
