package com.bellavio.helpers.async.dispatcher;

/**
 * A dispatcher whose dispatches are run synchronously if locked using a shared object. This is useful to run multithreaded code that requires to be
 * possibly synchronous to a given dispatcher, as long as it doesn't block. Otherwise, it will block the dispatching thread.
 * 
 */
public class LockingDispatcher extends SimpleDispatcher {
  public final Object Lock;

  public LockingDispatcher(Object lock) {
    this.Lock = lock;
  }

  @Override
  protected void dispatchImpl(Runnable run) {
    // Runs synchronously on the calling thread while holding Lock, so dispatches from several
    // threads are serialized.
    synchronized (Lock) {
      if (hasEnded())
        throw new IllegalStateException("Already ended");
      // The interrupted status is cleared while run executes and restored afterwards, even when
      // run throws. The previous thread dispatcher is also restored.
      boolean wasInterrupted = Thread.interrupted();
      Dispatcher old = threadDispatcher.get();
      threadDispatcher.set(this);
      try {
        run.run();
      } finally {
        threadDispatcher.set(old);
        if (wasInterrupted)
          Thread.currentThread().interrupt();
      }
    }
  }
}
