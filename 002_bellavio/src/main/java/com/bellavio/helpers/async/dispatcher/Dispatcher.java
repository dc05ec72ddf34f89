package com.bellavio.helpers.async.dispatcher;

import com.bellavio.helpers.Blocker;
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

public abstract class Dispatcher {

  /**
   * By default each worker gets its own daemon thread.
   */
  protected WorkDistributor workDistributor = new DaemonThreadWorkDistributor(this);
  private Consumer<Throwable> unhandledExceptionHandler;

  /**
   * Count of undisposed keep-alive tokens, changed only by createKeepAliveToken and
   * unregisterKeepaliveToken.
   */
  protected int numKeepAliveTokens = 0;

  /**
   * Use this to obtain a dispatcher in case the requesting thread has one declared
   * 
   * @throws IllegalStateException if there is no dispatcher registered for the current thread
   */
  public static Dispatcher getForCurrentThread() {
    Dispatcher dispatcher = threadDispatcher.get();
    if (dispatcher == null)
      throw new IllegalStateException("No dispatcher set for this thread");
    return dispatcher;
  }


  public void dispatch(Runnable run) {
    // Wrapped so an exception from run goes to handleUnhandledException instead of escaping into
    // the dispatchImpl implementation.
    dispatchImpl(() -> runSafe(run));
  }

  protected abstract void dispatchImpl(Runnable run);

  /**
   * Fallback order: this dispatcher's handler, then the current thread's handler, then the JVM
   * default handler, then a printed stack trace.
   */
  public void handleUnhandledException(Throwable e) {
    if (unhandledExceptionHandler != null) {
      unhandledExceptionHandler.accept(e);
      return;
    }
    Thread myThread = Thread.currentThread();
    Thread.UncaughtExceptionHandler handler = myThread.getUncaughtExceptionHandler();
    if (handler == null)
      handler = Thread.getDefaultUncaughtExceptionHandler();
    if (handler == null)
      e.printStackTrace();
    else
      handler.uncaughtException(myThread, e);
  }

  protected void runSafe(Runnable run) {
    try {
      run.run();
    } catch (Throwable t) {
      handleUnhandledException(t);
    }
  }

  public abstract Runnable delay(float timeInSeconds, Runnable runner);

  /**
   * 
   * @param doAndRepeat If the callback returns a time in seconds, this will execute the runner again after after this time has elapsed. If it retuzrns
   *        <code>null</code>, repetition will stop.
   */
  public void repeat(Supplier<Float> doAndRepeat) {
    // An anonymous class so it can pass itself to delay. The first call runs synchronously inside
    // repeat.
    new Runnable() {
      @Override
      public void run() {
        Float time = doAndRepeat.get();
        if (time != null)
          delay(time, this);
      }
    }.run();
  }

  /**
   * Repeats a runnable on the current dispatcher.The initial call does not occur synchronously to this call. The time is measured between the end of one
   * call and the begin of another. A subsequent call may be attempted immediately.
   * @param secondsBetween
   * @param runner
   * @return a disposer that cancels further repetitions
   */
  public Runnable repeat(float secondsBetween, Runnable runner) {
    MutableBool stopped = new MutableBool(false);
    MutableBool firstRun = new MutableBool(true);
    repeat(() -> {
      if (stopped.Value) {
        return null;
      }
      // The first, synchronous call skips runner, so runner first runs after one delay. With 2 s
      // it runs at about 2 s, then 2 s after each run ends.
      if (firstRun.Value)
        firstRun.Value = false;
      else
        runner.run();
      return secondsBetween;
    });
    // Takes effect at the next tick. The pending delay still fires once but returns null and
    // stops.
    return () -> {
      stopped.Value = true;
    };
  }

  public VWaiter dispatchWait(Runnable action) {
    return dispatchWait(x -> {
      action.run();
      x.run();
    });
  }

  /**
   * action must call the continuer exactly once. A second call throws, and the blocker is
   * fulfilled on the first.
   */
  public VWaiter dispatchWait(Consumer<Runnable> action) {
    Blocker blocker = new Blocker();
    MutableBool called = new MutableBool(false);

    Runnable invokeWhenDone = () -> {
      if (called.Value)
        throw new IllegalStateException("Continuer already called");
      called.Value = true;
      blocker.fulfill();
    };
    dispatch(() -> action.accept(invokeWhenDone));
    return blocker;
  }

  public <T> Waiter<T> dispatchGet(Supplier<T> run) {
    Mutable<T> result = new Mutable<>(null);
    // result is read only after the waiter completes, so it holds what run returned.
    return dispatchWait(() -> result.Value = run.get()).withResult(() -> result.Value);
  }

  public <T> Waiter<T> dispatchGet(Consumer<Consumer<T>> run) {
    Mutable<T> result = new Mutable<>(null);
    return dispatchWait(continuer -> run.accept(x -> {
      result.Value = x;
      continuer.run();
    })).withResult(() -> result.Value);
  }


  public VTask dispatchAsync(Runnable runner) {
    return dispatchAsync2(x -> {
      runner.run();
      x.run();
    });
  }

  public <T> Task<T> dispatchAsync(Supplier<T> runner) {
    return dispatchAsync(x -> x.accept(runner.get()));
  }

  public <T> Task<T> dispatchAsync(Consumer<Consumer<T>> runner) {
    TaskSource<T> taskSource = new TaskSource<>();

    return dispatchAsync(doneSignaler -> runner.accept(result -> {
      doneSignaler.accept(() -> taskSource.setResult(result));
    }), taskSource);
  }

  /**
   * Completion is dispatched back onto the caller's dispatcher, not this one. The calling thread
   * must have a dispatcher or getForCurrentThread throws. A cancelled task never sees its
   * completion.
   */
  private <T extends TaskBase<S>, S, V> T dispatchAsync(Consumer<Consumer<Runnable>> runner, TaskSourceBase<T, S> taskSource) {
    T task = taskSource.getTask();

    Dispatcher currentDispatcher = Dispatcher.getForCurrentThread();

    Consumer<Runnable> doneSignaler = x -> {
      currentDispatcher.dispatch(() -> {
        if (!task.isCancelled())
          x.run();
      });
    };

    dispatch(() -> {
      runner.accept(doneSignaler);
    });
    return task;
  }

  public VTask dispatchAsync2(Consumer<Runnable> runner) {
    VTaskSource taskSource = new VTaskSource();
    return dispatchAsync(doneSignaller -> {
      runner.accept(() -> doneSignaller.accept(taskSource::setFulfilled));
    }, taskSource);
  }

  /**
   * Without handleCancelled, the result of cancelled work is discarded.
   */
  public final <T> Runnable runWorker(Supplier<T> work, Consumer<T> onDone, String activity, float secondsUntilAsync) {
    return runWorker(work, onDone, null, activity, secondsUntilAsync);
  }

  /**
   * runs a potentially long-running task in a background thread. The dispatcher makes no guarantee that the work
   * method is interrupted by calling the cancel runner.
   * 
   * @param secondsUntilAsync if 0, the onDone handler is always called in an async fashion, letting the calling dispatcher continue irrespective of what
   *        the work handler will do
   * @return a canceler
   */
  public final <T> Runnable runWorker(Supplier<T> work, Consumer<T> onDone, Consumer<T> handleCancelled, String activity, float secondsUntilAsync) {
    return workDistributor.runWorker(work, onDone, handleCancelled, activity, secondsUntilAsync);
  }

  /**
   * Behaves like {@link #runWorker(Supplier, Consumer, String, float)}, but allows the background task to provide a number of interim results
   */
  public final <T, V> Runnable runWorkerWithInterimResults(Function<Consumer<V>, T> work, Consumer<List<V>> onInterimResult, Consumer<T> onDone, String activity, float secondsUntilAsync) {
    return workDistributor.runWorkerWithInterimResults(work, onInterimResult, onDone, activity, secondsUntilAsync);
  }

  /**
   * Adds a handler that handles unhandled exceptions in the {@link Thread.UncaughtExceptionHandler} of any thread, rather than
   * just this dispatcher's. This permits you to handle all exceptions in a unified place.
   * @param handler an action handling unhandled exceptions both in any thread and in this dispatcher, or null to remove it
   */
  public void setMainUnhandledExceptionHandler(Consumer<Throwable> handler) {
    // Also replaces the JVM-wide default handler. Exceptions from any thread are wrapped with the
    // thread name and handled on this dispatcher.
    setUnhandledExceptionHandler(handler);
    if (handler != null)
      Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
        dispatch(() -> handleUnhandledException(new WrapException("Unhandled exception in thread " + thread.getName(), ex)));
      });
    else
      Thread.setDefaultUncaughtExceptionHandler(null);

  }

  /**
   * Sets a custom action when an exception terminates a task run in this dispatcher
   */
  public void setUnhandledExceptionHandler(Consumer<Throwable> handler) {
    this.unhandledExceptionHandler = handler;
  }

  protected static void setCurrentThreadUnhandledExceptionHandler(Consumer<Throwable> handler) {
    Thread.UncaughtExceptionHandler ueh;
    if (handler != null)
      ueh = (thread, ex) -> {
        handler.accept(ex);

      };
    else
      ueh = null;
    Thread.currentThread().setUncaughtExceptionHandler(ueh);
  }

  /**
   * The dispatcher owning each thread. It is set by onDispatch, initializeInEDT, the Swing timers,
   * and temporarily by LockingDispatcher.
   */
  protected static final ThreadLocal<Dispatcher> threadDispatcher = new ThreadLocal<>();

  /**
   * Each token must be disposed to release the count. Dispose is idempotent, so it counts once.
   */
  public DispatcherKeepAliveToken createKeepAliveToken() {
    DispatcherKeepAliveToken token = new DispatcherKeepAliveToken(this);
    numKeepAliveTokens++;
    return token;
  }

  protected void unregisterKeepaliveToken() {
    // Keeps the count from going negative.
    if (numKeepAliveTokens == 0)
      throw new IllegalStateException("Something went horribly wrong");
    numKeepAliveTokens--;
  }

  /**
   * The token is not used. This delegates to the overridable no-arg version so subclasses such as
   * SimpleDispatcher can react.
   */
  void unregisterKeepaliveToken(DispatcherKeepAliveToken token) {
    unregisterKeepaliveToken();
  }
}
