package com.bellavio.helpers.async.dispatcher;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.MutableBool;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This is a base class for easier access to common tasks
 */
public abstract class SimpleDispatcher extends Dispatcher implements Disposable {

  private final Object lock = new Object();
  /**
   * java.util.Timer fires on its own thread, so each task only dispatches back onto this
   * dispatcher.
   */
  private Timer timer = new Timer();

  @Override
  public Runnable delay(float timeInSeconds, Runnable runner) {
    if (timer == null)
      throw new IllegalStateException("already disposed");
    // hold a keep-alive token so the dispatcher can't end while waiting for the timer task, thus causing it to not fire
    Disposable keepAliveToken = createKeepAliveToken();
    MutableBool active = new MutableBool(true);

    TimerTask task = new TimerTask() {

      @Override
      public void run() {
        dispatch(() -> {
          // Checked on the dispatcher thread, so cancelling after the TimerTask fired but before
          // the dispatched run still suppresses runner.
          if (active.Value)
            try {
              runner.run();
            } finally {
              keepAliveToken.dispose();
            }
        });
      }
    };

    // For example, 0.5 s schedules after 500 ms. The timer is checked again under the lock, since
    // the dispatcher may have ended on another thread meanwhile.
    synchronized (lock) {
      if (timer == null)
        throw new IllegalStateException("already disposed");
      timer.schedule(task, (long) (timeInSeconds * 1000f));
    }
    return () -> {
      active.Value = false;
      task.cancel();
      keepAliveToken.dispose();
    };
  }

  private boolean ending = false;
  private boolean ended = false;

  public boolean hasEnded() {
    return ended;
  }

  public boolean isEnding() {
    return ending;
  }

  @Override
  public void dispose() {
    // Under the lock, like the token count's last decrement, so one of the two sees the end.
    synchronized (lock) {
      // dispose may be called only once.
      if (ending)
        throw new IllegalStateException("Already ending");
      ending = true;

      // Ending is deferred until every keep-alive token is disposed.
      checkDestroy();
    }
  }

  @Override
  protected void unregisterKeepaliveToken() {
    synchronized (lock) {
      super.unregisterKeepaliveToken();
      checkDestroy();
    }
  }

  /*
   * calls onEnding when is ending and there are no keep alive tokens
   */
  private void checkDestroy() {
    if (!ended && ending && numKeepAliveTokens == 0)
      onEnding();
  }

  /**
   * Disposes resources. Any memory leaks created when this method returns are
   * responsibility of subclasses
   */
  protected void onEnding() {
    // Set before releasing the timer, so checkDestroy never calls onEnding twice.
    ended = true;
    synchronized (lock) {
      if (timer != null) {
        timer.cancel();
        timer = null;
      }
    }
  }
}
