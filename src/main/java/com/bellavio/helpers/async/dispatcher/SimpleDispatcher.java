package com.bellavio.helpers.async.dispatcher;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.MutableBool;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An arbitrary dispatcher which implements the trivial methods given a proper dispatching mechanism.
 */
public abstract class SimpleDispatcher extends Dispatcher implements Disposable
{
    /** Lock object guarding {@link #timer} and the ending state */
    private final Object lock=new Object();
    /** Timer used to power .delay(timeInSeconds,runner); null once ended */
    private Timer timer=new Timer();
    /** Signals that this dispatcher has been told to end. {@link #dispose()} has been called.  */
    private boolean ending=false;
    /** Sets to true when all keepalive tokens disposed and {@link #dispose()} is called. */
    private boolean ended=false;
    
    public SimpleDispatcher()
    {
    }
    
    @Override
    public Disposable delay(double timeInSeconds, Runnable onDone)
    {
        // timer becomes null once the dispatcher has ended, so delay throws from then on.
        if (timer==null) throw new IllegalStateException("already disposed");
        
        // A pending delay keeps the dispatcher from ending until it fires or is disposed.
        Disposable keepAliveToken=createKeepAliveToken();
        
        MutableBool active=new MutableBool(true);
        
        TimerTask task=new TimerTask()
        {
            
            @Override
            public void run()
            {
                dispatch(() -> {
                    // A disposed delay has already released its token, so the task is skipped.
                    if (!active.Value) return;
                    try
                    {
                        onDone.run();
                    }
                    finally
                    {
                        keepAliveToken.dispose();
                    }
                });
            }
        };
        
        // Seconds are truncated to milliseconds, e.g. 1.5 s becomes 1500 ms. The timer is checked
        // again under the lock, since the dispatcher may have ended on another thread meanwhile.
        synchronized(lock)
        {
            if (timer==null) throw new IllegalStateException("already disposed");
            timer.schedule(task,(long)(timeInSeconds*1000));
        }
        return () -> {
            active.Value=false;
            task.cancel();
            
            keepAliveToken.dispose();
        };
    }
    
    public boolean hasEnded()
    {
        return ended;
    }
    
    public boolean isEnding()
    {
        return ending;
    }
    
    @Override
    public void dispose()
    {
        // Under the lock, like the token count's last decrement, so one of the two sees the end.
        synchronized(lock)
        {
            // May be called only once.
            if (ending) throw new IllegalStateException("Already ending");
            ending=true;
            // Ends at once if no tokens remain; otherwise the last token's disposal ends it.
            checkDestroy();
        }
    }
    
    @Override
    public DispatcherKeepAliveToken createKeepAliveToken()
    {
        // Tokens can still be created while ending, which postpones the end.
        if (hasEnded()) throw new IllegalStateException("Cannot create a keep alive token for a dispatcher that has " +
                                                            "already ended.");
        return super.createKeepAliveToken();
    }
    
    @Override
    protected void unregisterKeepaliveToken()
    {
        synchronized(lock)
        {
            super.unregisterKeepaliveToken();
            checkDestroy();
        }
    }
    
    /** Ends the dispatcher once it is ending and no keep alive tokens remain */
    private void checkDestroy()
    {
        // The ended check makes onEnding() run only once.
        if (ended || !ending || numKeepAliveTokens!=0) return;
        onEnding();
    }
    
    /** Ends the dispatcher and stops the timer; called once {@link #ending} is set and no keep alive tokens remain */
    protected void onEnding()
    {
        ended=true;
        synchronized(lock)
        {
            if (timer!=null)
            {
                timer.cancel();
                timer=null; //encourage garbage collection
            }
        }
    }
}
