/*
 * Runs background work on SwingWorker threads and calls the callbacks from done, which SwingWorker
 * runs on the Swing event thread. The canceler returned by runWorker depends on handleCancelled.
 * Without it, SwingWorker.cancel is used and no callback runs. With it, a flag and the recorded
 * worker thread are used, and handleCancelled later gets whatever the work returned. Exceptions
 * from the work are unwrapped and passed to the dispatcher's handleUnhandledException.
 */
package com.bellavio.helpers.async.dispatcher;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.Stopwatch;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.SwingWorker;

/**
 * Runs background work using {@link SwingWorker}s.
 */
class SwingWorkerWorkDistributor implements WorkDistributor {

  private final Dispatcher dispatcher;

  SwingWorkerWorkDistributor(Dispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  @Override
  public <T> Runnable runWorker(Supplier<T> work, Consumer<T> onDone, Consumer<T> handleCancelled, String activity, float secondsUntilAsync) {
    Object threadSync = new Object();
    long sw_work = Stopwatch.start();
    MutableBool cancelled;
    Mutable<Thread> cancelableThread;
    // The flag and thread holder exist only when handleCancelled is given, and every later use
    // checks for that first.
    if (handleCancelled != null) {
      cancelled = new MutableBool(false);
      cancelableThread = new Mutable<>(null);
    }
    else {
      cancelled = null;
      cancelableThread = null;
    }
    SwingWorker<T, Void> sw = new SwingWorker<>() {

      @Override
      protected T doInBackground() throws Exception {
        // Orders the start of work against the canceler. A cancel that came earlier skips the
        // work. Otherwise the thread is recorded so the canceler can interrupt it, until the work
        // ends and the pooled thread may run other work.
        synchronized (threadSync) {
          if (cancelled != null) {
            if (cancelled.Value)
              return null;
            cancelableThread.Value = Thread.currentThread();
          }
        }
        try {
          return work.get();
        } finally {
          // The thread is cleared under the lock, so a late cancel no longer interrupts the pooled
          // thread once it moves on to other work.
          if (cancelableThread != null)
            synchronized (threadSync) {
              cancelableThread.Value = null;
            }
        }
      }

      @Override
      protected void done() {
        Log.print((activity == null ? "Async work" : activity) + " finished in "
            + Stopwatch.getMillis(sw_work) + " ms", Log.LOG_DEVELOPER, Log.FLAG_SPAM);
        try {
          // This is true only after sw.cancel, which the canceler calls only when handleCancelled
          // is null. Then neither callback runs.
          if (isCancelled())
            return;

          T result = get();
          // A cancel that arrived before the work started made doInBackground return null, so
          // handleCancelled receives null in that case.
          if (handleCancelled != null && cancelled.Value)
            handleCancelled.accept(result);
          else
            onDone.accept(result);
        } catch (InterruptedException e) {
          return; // just bail out
        } catch (ExecutionException e) {
          // ExecutionException wraps what work.get threw, and the cause is passed on as is.
          dispatcher.handleUnhandledException(e.getCause());
        }
      }

    };
    sw.execute();

    // canceler
    return () -> {
      // Cancelling twice throws in both branches. Here the check uses SwingWorker's own cancelled
      // state.
      if (handleCancelled == null) {
        if (sw.isCancelled())
          throw new IllegalStateException("already cancelled");
        sw.cancel(true);
      } else
        synchronized (threadSync) {
          // This holds the same lock as the start and end of the work. So the interrupt reaches
          // the thread only while it is running this work.
          if (cancelled.Value)
            throw new IllegalStateException("already cancelled");
          cancelled.Value = true;
          if (cancelableThread.Value != null)
            cancelableThread.Value.interrupt();
        }
    };
  }

  @Override
  public <T, V> Runnable runWorkerWithInterimResults(Function<Consumer<V>, T> work, Consumer<List<V>> processInterimResults, Consumer<T> onDone, String activity, float secondsUntilAsync) {
    long sw_work = Stopwatch.start();
    SwingWorker<T, V> sw = new SwingWorker<>() {

      @Override
      protected T doInBackground() throws Exception {
        // publish may be called many times. SwingWorker groups the values and passes them as one
        // list to process on the event thread.
        return work.apply(o -> publish(o));
      }

      @Override
      protected void process(List<V> chunks) {
        processInterimResults.accept(chunks);
      }

      @Override
      protected void done() {
        try {
          // Once the canceler has run, onDone is skipped even if the work completed.
          if (isCancelled())
            return;
          Log.print((activity == null ? "Async work" : activity) + " finished in "
              + Stopwatch.getMillis(sw_work) + " ms", Log.LOG_DEVELOPER, Log.FLAG_SPAM);
          onDone.accept(get());

        } catch (InterruptedException e) {
          return; // just bail out
        } catch (ExecutionException e) {
          dispatcher.handleUnhandledException(e.getCause());
        }
      }

    };
    sw.execute();

    // canceler
    return () -> {
      // The canceler here always uses SwingWorker cancellation and interrupts a running worker
      // thread, since no handleCancelled is given.
      if (sw.isCancelled())
        throw new IllegalStateException("already cancelled");
      sw.cancel(true);
    };
  }


}
