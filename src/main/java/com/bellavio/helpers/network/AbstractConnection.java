package com.bellavio.helpers.network;

import com.bellavio.helpers.event.ArgEvent;
import com.bellavio.helpers.event.ArgEventSource;

/**
 * Base of the connections: holds the disconnect event that subclasses fire.
 */
public abstract class AbstractConnection implements IConnection {
    protected final ArgEventSource<Exception> _eventOnDisconnected = new ArgEventSource<>();

    @Override
    public ArgEvent<Exception> eventOnDisconnected() {
        return _eventOnDisconnected.Event;
    }
}
