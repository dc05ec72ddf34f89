/*
 * Runs each work supplier on a new daemon thread and passes its result back through the
 * dispatcher. If secondsUntilAsync is above zero, the calling thread first waits up to that long.
 * If the worker finishes in time, the caller runs onDone itself; otherwise the worker later
 * dispatches onDone or handleCancelled. A keep-alive token is held until the result, the
 * cancellation or the failure is handled, which keeps an ending SimpleDispatcher from ending.
 * Interim results are built on runWorker by batching published values.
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
 * Default handler for {@link Dispatcher#runWorker(Supplier, Consumer, String, float)}. Every invokation spawns a new background thread. This thread marked as Daemon. Its name diverges
 * depending on if the <code>activity</code> given is null.
 */
class DaemonThreadWorkDistributor implements WorkDistributor {

  private final Dispatcher dispatcher;

  DaemonThreadWorkDistributor(Dispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  @Override
  public <T> Runnable runWorker(Supplier<T> work, Consumer<T> onDone, Consumer<T> handleCancelled, String activity, float secondsUntilAsync) {
    // Every completion path disposes this token: the dispatched exception handler, the caller's
    // early onDone, or the dispatched result handler.
    Disposable keepAliveToken = dispatcher.createKeepAliveToken();

    Mutable<T> earlyResult = new Mutable<>(null);
    // This flag is shared with the caller and guarded by earlyResult. While it is true, the caller
    // is still waiting and takes the result directly.
    MutableBool earlyResultRelevant = new MutableBool(secondsUntilAsync > 0f);
    MutableBool cancelled = new MutableBool(false);
    long sw_work = Stopwatch.start();
    Thread thread = Misc.startDaemonThread(activity == null ? "Async Worker" : activity, () -> {

      T result;
      try {
        result = work.get();
      } catch (Exception e) {
        dispatcher.dispatch(() -> {
          try {
            dispatcher.handleUnhandledException(e);
          } finally {
            keepAliveToken.dispose();
          }
        });
        return;
      }

      // This path is taken if the caller is still waiting. The result is stored and the caller is
      // woken, and nothing is dispatched.
      synchronized (earlyResult) {
        if (earlyResultRelevant.Value) {
          earlyResult.Value = result;
          earlyResultRelevant.Value = false;
          earlyResult.notifyAll();
          return;
        }
      }

      dispatcher.dispatch(() -> {
        try {
          // If cancelled without handleCancelled, the return still runs the finally block, so the
          // token is released and onDone is skipped.
          if (cancelled.Value)
            if (handleCancelled != null)
              handleCancelled.accept(result);
            else
              return;
          else {
            Log.print((activity == null ? "Async work" : activity) + " finished in "
                + Stopwatch.getMillis(sw_work) + " ms", Log.LOG_DEVELOPER, Log.FLAG_SPAM);
            onDone.accept(result);
          }
        } finally {
          keepAliveToken.dispose();
        }
      });
    });
    if (secondsUntilAsync > 0f) {
      synchronized (earlyResult) {
        try {
          // For example, 0.25 seconds waits up to 250 ms. After the wait, the flag tells who owns
          // the result. If it is still true, the worker was not done in time and must dispatch the
          // result itself.
          earlyResult.wait((long) (secondsUntilAsync * 1000f));
          if (earlyResultRelevant.Value) {
            earlyResultRelevant.Value = false;
          } else {
            try {
              onDone.accept(earlyResult.Value);
            } finally {
              keepAliveToken.dispose();
            }
            // onDone has already run, so this canceler only reports that cancelling is too late.
            return () -> {
              throw new IllegalStateException("already cancelled");
            };
          }
        } catch (InterruptedException e) {
          // Nobody waits any longer, so the worker dispatches its result itself.
          earlyResultRelevant.Value = false;
          Thread.currentThread().interrupt();
        }
      }
    }

    // canceler
    return () -> {
      // Interrupting does not stop the work by itself. The flag makes the dispatched handler
      // choose handleCancelled or skip onDone.
      if (cancelled.Value)
        throw new IllegalStateException("already cancelled");
      cancelled.Value = true;
      thread.interrupt();
    };

  }


  @Override
  public <T, V> Runnable runWorkerWithInterimResults(Function<Consumer<V>, T> work, Consumer<List<V>> onInterimResult, Consumer<T> onDone, String activity, float secondsUntilAsync) {
    // Coalesces published values. Only the first value after a delivery schedules a dispatch. For
    // example, a, b and c published before it runs arrive as one list [a, b, c].
    Consumer<V> publisher = new Consumer<>() {

      final Object lock = new Object();
      List<V> asyncList = new ArrayList<>();
      boolean pushed = false;

      @Override
      public void accept(V elem) {
        synchronized (lock) {
          asyncList.add(elem);
          if (pushed)
            return;

          pushed = true;
        }
        dispatcher.dispatch(() -> {
          List<V> workingList;
          synchronized (lock) {
            workingList = asyncList;
            asyncList = new ArrayList<>();
            pushed = false;
          }
          onInterimResult.accept(workingList);
        });
      }
    };
    // This goes back through the dispatcher's workDistributor with no handleCancelled, so
    // cancelling means onDone is skipped.
    return dispatcher.runWorker(() -> work.apply(publisher), onDone, activity, secondsUntilAsync);
  }

}
