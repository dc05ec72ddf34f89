package com.bellavio.helpers.async.dispatcher;

import com.bellavio.helpers.Blocker;
import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.DisposableWrapper;
import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.VWaiter;
import com.bellavio.helpers.Waiter;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.TaskBase;
import com.bellavio.helpers.async.TaskSource;
import com.bellavio.helpers.async.TaskSourceBase;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.async.VTaskSource;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A dispatcher implements the backing model of an async environment.
 * <br>
 * The implementation of dispatching is up to the child implementation of dispatchImpl.
 */
public abstract class Dispatcher
{
    /** Controls how {@link #runWorker(Supplier, Consumer, String, float)} runs its work. Defaults to a daemon thread. */
    protected WorkDistributor workDistributor=new DaemonThreadWorkDistributor(this);
    
    /** Handler to receive unhandled exceptions. If null, they are sent to the thread's unhandled exception handler. */
    private Consumer<Throwable> unhandledExceptionHandler;
    
    /** Number of keep-alive tokens that have not been disposed yet. */
    protected int numKeepAliveTokens=0;
    
    /** Maps threads to dispatchers; otherwise we can't know which dispatcher we're dispatching to. */
    protected static final ThreadLocal<Dispatcher> threadDispatcher=new ThreadLocal<>();

    
    /**
     * Returns the dispatcher that was set for the current thread.
     */
    public static Dispatcher getForCurrentThread()
    {
        Dispatcher dispatcher=threadDispatcher.get();
        // Only threads bound by a dispatcher's run loop, timer or initialization have one. Any
        // other thread gets this exception.
        if (dispatcher==null) throw new IllegalStateException("No dispatcher set for this thread");
        return dispatcher;
    }

    /**
     * Runs the given code. May run on a separate thread, on the event queue, etc. depending on specifics of the
     * implementation. Exceptions are passed to {@link #handleUnhandledException(Throwable)}.
     */
    public void dispatch(Runnable run)
    {
        // Every task is wrapped, so a throwing task reaches handleUnhandledException instead of
        // escaping into the implementation's loop.
        dispatchImpl(() -> runSafe(run));
    }

    /**
     * Receives tasks already wrapped by runSafe, so it does not need to catch their exceptions
     * itself.
     */
    protected abstract void dispatchImpl(Runnable run);

    public void handleUnhandledException(Throwable e)
    {
        if (unhandledExceptionHandler!=null) unhandledExceptionHandler.accept(e);
        else
        {
            //Mimic Java thread behavior: raise on the thread's uncaught exception handler, or the default.
            Thread myThread=Thread.currentThread();
            Thread.UncaughtExceptionHandler handler=myThread.getUncaughtExceptionHandler();
            if (handler==null) handler=Thread.getDefaultUncaughtExceptionHandler();
            // With no handler set at any level, the trace goes to standard error.
            if (handler==null) e.printStackTrace();
            else handler.uncaughtException(myThread,e);
        }
    }

    protected void runSafe(Runnable run)
    {
        try
        {
            run.run();
        }
        catch(Throwable t)
        {
            // Catches Throwable, Errors included, so nothing escapes a dispatched task.
            handleUnhandledException(t);
        }
    }
    
    /**
     * Dispatches the runner to be run after specified time has elapsed.
     */
    public abstract Disposable delay(double timeInSeconds, Runnable onDone);

    /**
     * Works similar to {@link #delay(double, Runnable)}, but repeats the given callback, using the delay in seconds as
     * returned by the callback, until the callback returns null.
     * 
     * @return A disposable that stops the repeater.
     */
    public Disposable repeat(Supplier<Double> doAndRepeat)
    {
        // Holds the currently pending delay, so disposing cancels it.
        DisposableWrapper wrapper=new DisposableWrapper();
        MutableBool stopped=new MutableBool(false);
        Runnable runner=new Runnable()
        {
            @Override
            public void run()
            {
                // Cleared before the callback, so a disposal during the callback does not cancel a
                // delay that has already fired.
                wrapper.Object=null;
                Double time=doAndRepeat.get();
                // stopped is checked after the callback, so a stop requested inside it prevents
                // rescheduling.
                if (time==null || stopped.Value) return;
                wrapper.Object=delay(time,this);
            }
        };
        
        // The first call runs synchronously on the calling thread, not through the dispatcher.
        runner.run();
        
        return () -> {
            stopped.Value=true;
            wrapper.dispose();
        };
    }

    public Disposable repeat(double secondsBetween, Runnable runner)
    {
        MutableBool stopped=new MutableBool(false);
        MutableBool firstRun=new MutableBool(true);
        // The synchronous first call only schedules, so runner first runs after one interval. With
        // 2 s it runs at 2, 4, 6 s and so on.
        repeat(() -> {
            if (stopped.Value) return null;

            if (firstRun.Value) firstRun.Value=false;
            else runner.run();
            
            return secondsBetween;
        });
        // One pending delay stays scheduled. When it fires it returns null and stops the chain.
        return () -> {stopped.Value=true;/*No need to do any complicated anything, our repeater already handles stopping.*/};
    }
    
    
    
    /**
     * Creates a VWaiter that is activated when the action is done. Useful for waiting for actions performed on
     * the dispatcher.
     *  
     * @see #dispatchAsync(Runnable)
     * @see #dispatchAsync2(Consumer)
     */
    public VWaiter dispatchCreateWaiter(Runnable action)
    {
        // The finally fulfills the waiter even if the action throws.
        return dispatchCreateWaiter(x -> { try { action.run(); }finally { x.run(); } });
    }
    
    /**
     * Dispatches the action, supplying a continuer, and returns a waiter that is activated when the continuer is called.
     * Note that you must be sure to call the continuer in all cases, or the waiter is never activated.
     * The continuer may only be called once.
     *  
     * @see #dispatchAsync(Runnable)
     * @see #dispatchAsync2(Consumer)
     */
    public VWaiter dispatchCreateWaiter(Consumer<Runnable> action)
    {
        Blocker blocker=new Blocker();
        Runnable continuer=new Runnable()
        {
            boolean called=false;
            @Override
            public void run()
            {
                // A second call throws, so the blocker is fulfilled only once.
                if (called) throw new IllegalStateException("Continuer already called");
                called=true;
                
                blocker.fulfill();
            }
        };
        dispatch(() -> action.accept(continuer));
        return blocker;
    }
    
    /**
     * Runs the supplied code in the dispatcher thread, and returns a waiter providing its result.
     */
    public <T> Waiter<T> dispatchCreateGetWaiter(Supplier<T> run)
    {
        Mutable<T> result=new Mutable<>();
        
        // result is read only by withResult, after the waiter has been fulfilled.
        return dispatchCreateWaiter(() -> result.Value=run.get()).withResult(() -> result.Value);
    }  
    
    /**
     * Runs the supplied code in the dispatcher thread, supplying a continuer to signal when it's done. When done, it
     * also supplies its result.
     */
    public <T> Waiter<T> dispatchCreateGetWaiter(Consumer<Consumer<T>> run)
    {
        Mutable<T> result=new Mutable<>();
        
        return dispatchCreateWaiter(continuer -> run.accept((T x) -> {
            result.Value=x;
            continuer.run();
        })).withResult(() -> result.Value);
    }  
    
    
    
    /** 
     * Runs the runnable on the dispatcher, and returns a {@link VTask} that is completed on the calling thread's
     * dispatcher when the runnable has finished.
     *
     * @see #dispatchAsync2(Consumer)
     */
    public VTask dispatchAsync(Runnable runner)
    {
        return dispatchAsync2(x -> { runner.run(); x.run(); });
    }
    
    /** 
     * Runs the supplier on the dispatcher, and returns a {@link Task} that is completed with the supplier's result on
     * the calling thread's dispatcher.
     *
     * @see #dispatchAsync(Consumer)
     */
    public <T> Task<T> dispatchAsync(Supplier<T> runner)
    {
        return dispatchAsync((Consumer<T> finish) -> finish.accept(runner.get()));
    }
    
    /** 
     * Runs the consumer on the dispatcher, supplying a {@link Consumer} to signal when it's done. Returns a 
     * {@link Task} that is completed with the signalled result on the calling thread's dispatcher.
     */
    public <T> Task<T> dispatchAsync(Consumer<Consumer<T>> runner)
    {
        TaskSource<T> taskSource=new TaskSource<T>();
        //This is not particularly "efficient," but it is functional.
        
        return dispatchAsync(doneSignaler -> runner.accept(result -> doneSignaler.accept(() -> taskSource.setResult(result))),taskSource);
    }

    /** Internal method provided as a common implementation to dispatchAsync implementations. */
    private <T extends TaskBase<S>,S,V> T dispatchAsync(Consumer<Consumer<Runnable>> runner,TaskSourceBase<T,S> taskSource)
    {
        T task=taskSource.getTask();

        // Captured now, so completion lands on the caller's dispatcher. Calling from an unbound
        // thread throws.
        Dispatcher currentDispatcher=getForCurrentThread();
        
        Consumer<Runnable> doneSignaler=x -> currentDispatcher.dispatch(() -> {
            // A cancelled task is never completed and its result is dropped.
            if (task.isCancelled()) return;
            
            x.run();
        });
        
        dispatch(() -> runner.accept(doneSignaler));

        return task;
    }


    /**
     * Runs the given consumer on the dispatcher, supplying a {@link Runnable}, and returns a {@link VTask} which is
     * completed when that runnable is called.
     * This effectively allows you to run one-way tasks that have a callback when the task is complete.
     */
    public VTask dispatchAsync2(Consumer<Runnable> runner)
    {
        VTaskSource taskSource=new VTaskSource();
        //This is not particularly "efficient," but it is functional.

        return this.dispatchAsync(doneSignaller -> runner.accept(() -> doneSignaller.accept(taskSource::setFulfilled)),taskSource);
    }
    



    
    
    
    /**
     * Runs the work using the {@link WorkDistributor}, and passes the result to onDone on the dispatcher.
     * If secondsUntilAsync is positive, waits up to that long for the work to finish, and calls onDone directly
     * if it does.
     * @return A runnable that cancels the work by interrupting the thread executing it.
     */
    public final <T> Runnable runWorker(Supplier<T> work, Consumer<T> onDone, String activity,float secondsUntilAsync)
    {
        // With no handleCancelled, a cancelled result is dropped.
        return runWorker(work,onDone,null,activity,secondsUntilAsync);
    }
    
    /**
     * Same as {@link #runWorker(Supplier, Consumer, String, float)}, but if the work was cancelled, its result is
     * passed to handleCancelled (if not null) instead of onDone.
     */
    public final <T> Runnable runWorker(Supplier<T> work, Consumer<T> onDone, Consumer<T> handleCancelled, String activity,float secondsUntilAsync)
    {
        return workDistributor.runWorker(work,onDone,handleCancelled,activity,secondsUntilAsync);
    }

    /**
     * This method does the same thing that {@link #runWorker(Supplier, Consumer, String, float)} does, except the work
     * is given a consumer to publish interim results, which are collected and pushed in batches to onInterimResult
     * on the dispatcher.
     */
    public final <T,V> Runnable runWorkerWithInterimResults(Function<Consumer<V>,T> work, Consumer<List<V>> onInterimResult, Consumer<T> onDone, String activity, float secondsUntilAsync)
    {
        return workDistributor.runWorkerWithInterimResults(work,onInterimResult,onDone,activity,secondsUntilAsync);
    }
    
    
    /**
     * Sets the action to raise all unhandled exceptions onto.
     * Passing null will allow unhandled exceptions to be raised on the thread's uncaught exception handler.
     */
    public void setUnhandledExceptionHandler(Consumer<Throwable> handler)
    {
        unhandledExceptionHandler=handler;
    }
    
    /**
     * Same as {@link #setUnhandledExceptionHandler(Consumer)}, but also sets the default uncaught exception handler
     * of all threads, which dispatches their uncaught exceptions to this dispatcher.
     * <br>
     * Supplying null also clears the default uncaught exception handler.
     */
    public void setMainUnhandledExceptionHandler(Consumer<Throwable> handler)
    {
        setUnhandledExceptionHandler(handler);
        // Uncaught exceptions from any thread are sent to this dispatcher and wrapped with the
        // thread's name.
        if (handler!=null) Thread.setDefaultUncaughtExceptionHandler((thread,ex) ->
                dispatch(() -> handleUnhandledException(new WrapException("Unhandled exception in thread "+thread.getName(),ex))));
        else Thread.setDefaultUncaughtExceptionHandler(null);
    }
    
    /**
     * Internal helper method that can be used by dispatchers that bind a handler to a thread to set or clear the
     * current thread's uncaught exception handler.
     */
    protected static void setCurrentThreadUnhandledExceptionHandler(Consumer<Throwable> handler)
    {
        Thread.UncaughtExceptionHandler uncaughtHandler;
        // The thread argument is ignored; only the exception is passed on.
        if (handler!=null) uncaughtHandler=(thread,ex) -> handler.accept(ex);
        else uncaughtHandler=null;
        
        Thread.currentThread().setUncaughtExceptionHandler(uncaughtHandler);
    }
    
    /**
     * Creates a token that signals that work is actively being done that prevents the dispatcher from exiting.
     * {@link DispatcherKeepAliveToken#dispose()} must be called when you're done to remove it.
     */
    public DispatcherKeepAliveToken createKeepAliveToken()
    {
        DispatcherKeepAliveToken token=new DispatcherKeepAliveToken(this);
        // Each token created here must be matched by exactly one unregistration.
        numKeepAliveTokens++;
        return token;
    }

    /** Called when a keep alive token is removed from the dispatcher tracking it. */
    protected void unregisterKeepaliveToken()
    {
        // More unregistrations than tokens throw here instead of making the count negative.
        if (numKeepAliveTokens==0) throw new IllegalStateException("Something went horribly wrong"); //this should never happen 
        numKeepAliveTokens--;
    }
    
    /** Called by a keep alive token when it is disposed. */
    void unregisterKeepaliveToken(DispatcherKeepAliveToken token)
    {
        unregisterKeepaliveToken();
    }
}
