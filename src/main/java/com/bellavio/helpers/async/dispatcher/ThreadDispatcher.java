/*
 * Queues dispatched runnables in a list guarded by lock and runs them on whichever thread drains
 * it, either once through run() or continuously through a runner that sleeps on lock until work,
 * the end or an interrupt arrives. Dispatching and ending both notify lock to wake that thread.
 * Runners are single-use, so runOnNewThread makes one per pass until the dispatcher has ended.
 */
package com.bellavio.helpers.async.dispatcher;

import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.VWaiter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * A dispatcher that runs a queue of Runnable objects on the thread calling run() or waiting on a runner.
 */
public class ThreadDispatcher extends SimpleDispatcher
{
    /**
     * Guards messageQueue and is the monitor runners sleep on; separate from SimpleDispatcher's
     * lock.
     */
    private final Object lock=new Object();
    /** Pending messages */
    private List<Runnable> messageQueue=new ArrayList<>();

    
    
    public ThreadDispatcher()
    {
    }
    
    /**
     * Creates a VWaiter that, when waited on, runs the messages dispatched to this dispatcher until it has ended.
     */
    public VWaiter createRunner()
    {
        return new VWaiter()
        {
            boolean started=false;
            
            // A runner allows a single wait call; a second call to any of the three methods
            // throws.
            private void ensureNotStarted()
            {
                if (started) throw new IllegalStateException("Already called a method");
                started=true;
            }
            @Override
            public boolean waitBlockingWasInterrupted()
            {
                ensureNotStarted();
                MutableBool wasInterrupted=new MutableBool(false);
                // The waiter runs inside runBlocking's synchronized(lock), which lock.wait()
                // needs; waiting releases the lock so dispatchImpl can add work and notify.
                runBlocking(() ->
                {
                    try
                    {
                        lock.wait();
                    }
                    catch(InterruptedException e)
                    {
                        // The interrupt is only recorded; returning true keeps the loop running
                        // until the dispatcher ends.
                        wasInterrupted.Value=true;
                    }
                    return true;
                });
                return wasInterrupted.Value;
            }

            @Override
            public void waitBlockingInterruptible() throws InterruptedException
            {
                ensureNotStarted();
                Mutable<InterruptedException> exception=new Mutable<>();
                runBlocking(() ->{
                    try
                    {
                        lock.wait();
                        return true;
                    }
                    catch(InterruptedException e)
                    {
                        exception.Value=e;
                        // Returning false ends runBlocking; the exception is rethrown after the
                        // thread dispatcher binding has been restored.
                        return false;
                    }
                });
                
                if (exception.Value!=null) throw exception.Value;
            }

            @Override
            public void waitBlocking()
            {
                ensureNotStarted();
                runBlocking(() ->{
                    try
                    {
                        // Interrupts are swallowed, so this only returns once the dispatcher has
                        // ended.
                        lock.wait();
                    }
                    catch(InterruptedException e)
                    {
                    }
                    return true;
                });
            }
        };
    }
    
    public static VWaiter createRunnerForCurrentThread(Consumer<ThreadDispatcher> initialAction)
    {
        ThreadDispatcher dispatcher=new ThreadDispatcher();
        // Queued before the runner exists, so initialAction is the first message run once the
        // caller waits on the runner.
        dispatcher.dispatch(() -> initialAction.accept(dispatcher));
        return dispatcher.createRunner();
    }
    
    public static ThreadDispatcher runOnNewThread(String threadName, boolean interruptible)
    {
        ThreadDispatcher dispatcher=new ThreadDispatcher();
        
        new Thread(() -> {
            // A new runner each pass, since runners are single-use; after an interrupt disposes
            // the dispatcher, further passes keep draining messages until the keep-alive tokens
            // are gone and it ends.
            while(!dispatcher.hasEnded())
            {
                VWaiter waiter=dispatcher.createRunner();
                if (interruptible)
                {
                    try
                    {
                        waiter.waitBlockingInterruptible();
                    }
                    catch(InterruptedException e)
                    {
                        if (!dispatcher.isEnding()) dispatcher.dispose();
                    }
                }
                else waiter.waitBlocking();
            }
        },threadName).start();

        return dispatcher;
    }
    

    /** Runs the queued messages on the current thread until the queue is empty. */
    public void run()
    {
        Dispatcher old=threadDispatcher.get();
        threadDispatcher.set(this);
        try
        {
            List<Runnable> temp;
            // Spare list swapped with messageQueue each round, so messages run outside the lock
            // and anything they dispatch waits for the next round; e.g. if A dispatches B, the
            // first round runs A and the second runs B before run returns.
            List<Runnable> messageQueue2=new ArrayList<Runnable>();
            while(true)
            {
                synchronized(lock)
                {
                    if (messageQueue.isEmpty()) return;
                    temp=messageQueue;
                    messageQueue=messageQueue2;
                    messageQueue2=temp;
                }
                for(Runnable runner : messageQueue2) runner.run();
                messageQueue2.clear();
            }
        }
        finally
        {
            threadDispatcher.set(old);
        }
    }
    
    private void runBlocking(BooleanSupplier waiter)
    {
        Dispatcher old=threadDispatcher.get();
        threadDispatcher.set(this);
        try
        {
            List<Runnable> temp;
            List<Runnable> messageQueue2=new ArrayList<Runnable>();
            while(true)
            {
                synchronized(lock)
                {
                    while(true)
                    {
                        if (!messageQueue.isEmpty())
                        {
                            temp=messageQueue;
                            messageQueue=messageQueue2;
                            messageQueue2=temp;
                            break;
                        }
                        // Checked only once the queue is empty, so messages queued before the end
                        // still run.
                        if (hasEnded()) return;
                        if (!waiter.getAsBoolean()) return;
                    }
                }
                for(Runnable runner : messageQueue2) runner.run();
                messageQueue2.clear();
            }
        }
        finally
        {
            threadDispatcher.set(old);
        }
    }
    
    @Override
    public void dispose()
    {
        synchronized(lock)
        {
            // On the dispatcher's own thread the base dispose runs at once; from elsewhere it is
            // queued to run there after the messages already queued.
            if (threadDispatcher.get()==this) super.dispose();
            else dispatch(() -> super.dispose());
            // Wakes a sleeping runner so it picks up the queued dispose.
            lock.notifyAll();
        }
    }

    @Override
    protected void onEnding()
    {
        super.onEnding();
        // The last token may be released on another thread, so a waiting runner is woken to see the end.
        synchronized(lock)
        {
            lock.notifyAll();
        }
    }
    
    @Override
    protected void dispatchImpl(Runnable run)
    {
        synchronized(lock)
        {
            // Dispatching after the end throws instead of queuing a message no runner would take.
            if (hasEnded()) throw new IllegalStateException("Already ended");
            messageQueue.add(run);
            lock.notifyAll();
        }
    }
}
