package com.bellavio.helpers.async.dispatcher;

import com.bellavio.helpers.Disposable;

/**
 * Handling this class holds a keep-alive token on a dispatcher. As long as a dispatcher that is in the process of ending has
 * any keep-alive tokens, it cannot be ended. For repeating or asynchronous tasks this is very handy. 
 *
 * Disposing this will then allow the dispatcher to finish ending. If this is called and the Dispatcher has not yet started disposing (e.g. some tasks are
 * still pending after calling {@link SimpleDispatcher#dispose()}), it's allowed
 *
 * Disposing more than once is allowed, but will have no effect. This tries to keep some sanity if "double dispose" patterns are used.
 */
public class DispatcherKeepAliveToken implements Disposable {

  /**
   * Field named like its type; the annotation silences the hiding warning.
   */
  @SuppressWarnings("hiding")
  public final Dispatcher Dispatcher;
  private boolean registered = true;

  DispatcherKeepAliveToken(Dispatcher dispatcher) {
    this.Dispatcher = dispatcher;
  }

  @Override
  public void dispose() {
    // The flag makes repeated dispose calls no-ops, so the dispatcher's count drops only once per
    // token.
    if (registered) {
      registered = false;
      Dispatcher.unregisterKeepaliveToken(this);
    }
  }

}
