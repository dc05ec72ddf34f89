/*
 * Queues runnables and runs them in batches. Only the first dispatchImpl after a batch calls
 * startDispatching, and the subclass later calls onDispatch. onDispatch swaps the two lists under
 * the lock and runs the drained one.
 */
package com.bellavio.helpers.async.dispatcher;

import java.util.ArrayList;
import java.util.List;

public abstract class BufferedDispatcher extends Dispatcher {

  private final Runnable dispatchMe = this::onDispatch;

  private final Object lockBuffer = new Object();
  private boolean bufferInvoked = false;

  // one buffer for pushing, one for local runners
  private List<Runnable> buffer = new ArrayList<>();
  private List<Runnable> buffer2 = new ArrayList<>();

  @Override
  protected final void dispatchImpl(Runnable run) {
    synchronized (lockBuffer) {
      buffer.add(run);
      if (bufferInvoked)
        return;
      bufferInvoked = true;
    }
    startDispatching(dispatchMe);
  }

  /**
   * When this is called first, it should call onDispatch
   * 
   * @param dispatchMe
   */
  protected abstract void startDispatching(Runnable dispatchMe);

  protected void onDispatch() {
    // Registers this dispatcher for the running thread, so getForCurrentThread works inside the
    // runners.
    threadDispatcher.set(this);
    synchronized (lockBuffer) {
      bufferInvoked = false;

      // swap buffers
      List<Runnable> temp = buffer;
      buffer = buffer2;
      buffer2 = temp;
    }

    // The batch runs outside the lock, so a runner may dispatch again. Its runnable goes into the
    // fresh list and starts a new round.
    for (Runnable runner : buffer2)
      runner.run();
    buffer2.clear();
  }
}
