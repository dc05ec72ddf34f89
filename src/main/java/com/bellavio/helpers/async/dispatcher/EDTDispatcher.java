/*
 * Singleton dispatcher that queues runnables onto the Swing event dispatch thread via
 * SwingUtilities.invokeLater, with BufferedDispatcher batching them, and backs delay and repeat
 * with Swing Timers whose actions also fire there. initialize() must be called once before use and
 * binds the instance as the EDT's thread dispatcher.
 */
package com.bellavio.helpers.async.dispatcher;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.Pair;

import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A dispatcher that runs the supplied Runnable objects on the Swing event dispatch thread.
 * This instance must be initialized via initialize() before it can be accessed.
 */
public final class EDTDispatcher extends BufferedDispatcher
{
    private static EDTDispatcher instance;
    
    public static EDTDispatcher initialize()
    {
        EDTDispatcher dispatcher;
        synchronized(EDTDispatcher.class)
        {
            // A second call throws; the class lock stops concurrent callers from both creating an
            // instance.
            if (instance!=null) throw new IllegalStateException("EDTDispatcher already initialized");
            dispatcher=new EDTDispatcher();
            instance=dispatcher;
        }
        
        // The binding must be made on the EDT itself because threadDispatcher is thread-local; off
        // the EDT it is queued instead.
        if (SwingUtilities.isEventDispatchThread()) dispatcher.initializeInEDT();
        else dispatcher.dispatch(dispatcher::initializeInEDT);
        
        return dispatcher;
    }
    
    private void initializeInEDT()
    {
        threadDispatcher.set(this);
    }
    
    @Override
    public void setUnhandledExceptionHandler(Consumer<Throwable> handler)
    {
        super.setUnhandledExceptionHandler(handler);
        // Also installs the handler on the calling thread, so this covers the EDT only when called
        // from it.
        setCurrentThreadUnhandledExceptionHandler(handler);
    }
    

    private EDTDispatcher()
    {
    }
    
    @Override
    protected void startDispatching(Runnable dispatchMe)
    {
        SwingUtilities.invokeLater(dispatchMe);
    }
    
    private Pair<Timer,Disposable> createTimer(double timeInSeconds, Runnable onDone)
    {
        MutableBool active=new MutableBool(true);
        
        Timer timer=new Timer(Misc.secondsToMillis(timeInSeconds),evt -> {
            // Guards against a tick that still arrives after the disposer has run.
            if (!active.Value) return;
            threadDispatcher.set(this);
            runSafe(onDone);
        });
        
        return new Pair<>(timer,() ->
        {
            active.Value=false;
            timer.stop();
        });
    }
    
    @Override
    public Disposable delay(double timeInSeconds,Runnable runner)
    {
        Pair<Timer,Disposable> pair=createTimer(timeInSeconds,runner);
        pair.V1.setRepeats(false);
        pair.V1.start();

        return pair.V2;
    }
    
    @Override
    public Disposable repeat(double secondsBetween,Runnable runner)
    {
        Pair<Timer,Disposable> pair=createTimer(secondsBetween,runner);
        // The first run comes at once rather than after secondsBetween; later runs repeat every
        // secondsBetween, as Swing Timers repeat by default.
        pair.V1.setInitialDelay(0);
        pair.V1.start();

        return pair.V2;
    }
}
