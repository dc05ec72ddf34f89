package com.bellavio.helpers.async.dispatcher;

import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.Pair;

import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/*
 * Instance for using EDTs. TODO: maybe add chunking feature
 */
public final class EDTDispatcher extends BufferedDispatcher {

  /**
   * Initializes a new EDTDispatcher, ensuring that the dispatcher is ready and registered in the EDT (which means
   * that {@link #getForCurrentThread()} will return it there)
   */
  public static EDTDispatcher initialize() {
    EDTDispatcher dispatcher;
    // Guarantees a single instance; a second initialize throws.
    synchronized (EDTDispatcher.class) {
      if (instance != null)
        throw new IllegalStateException("EDTDispatcher already initialized");
      instance = dispatcher = new EDTDispatcher();
    }

    // threadDispatcher is thread-local, so registration must run on the EDT itself. Otherwise it
    // is queued there.
    if (SwingUtilities.isEventDispatchThread())
      dispatcher.initializeInEDT();
    else
      dispatcher.dispatch(dispatcher::initializeInEDT);

    return dispatcher;
  }

  /**
   * Must be called in EDT! Registers this dispatcher as the one of the EDT
   */
  private void initializeInEDT() {
    threadDispatcher.set(this);
  }

  @Override
  public void setUnhandledExceptionHandler(Consumer<Throwable> handler) {
    super.setUnhandledExceptionHandler(handler);
    setCurrentThreadUnhandledExceptionHandler(handler);
  }

  // singleton instance
  private static EDTDispatcher instance;

  private EDTDispatcher() {
    // TODO maybe pass in the thread
  }

  @Override
  protected void startDispatching(Runnable dispatchMe) {
    // this thread is initialized automatically, so it might not be the current one...
    SwingUtilities.invokeLater(dispatchMe);
  }

  private Pair<Timer, Runnable> createTimer(float timeInSeconds, Runnable onDone) {
    MutableBool active = new MutableBool(true);
    // Swing timers fire on the EDT. For example, 1.5 s becomes 1500 ms. Timer events bypass
    // onDispatch, so the EDT registration is set here as well.
    Timer timer = new Timer((int) (timeInSeconds * 1000f), evt -> {
      // Stops a tick that was already queued when the canceler ran.
      if (active.Value) {
        threadDispatcher.set(this);
        runSafe(onDone);
      }
    });
    return new Pair<Timer, Runnable>(timer, () -> {
      active.Value = false;
      timer.stop();
    });
  }


  @Override
  public Runnable delay(float timeInSeconds, Runnable runner) {
    Pair<Timer, Runnable> pair = createTimer(timeInSeconds, runner);
    pair.V1.setRepeats(false);
    pair.V1.start();
    return pair.V2;
  }

  @Override
  public Runnable repeat(float secondsBetween, Runnable runner) {
    Pair<Timer, Runnable> pair = createTimer(secondsBetween, runner);
    // The first tick fires immediately on start, then every secondsBetween. This differs from the
    // base repeat, where the first run waits one interval.
    pair.V1.setInitialDelay(0);
    pair.V1.start();
    return pair.V2;
  }

}
