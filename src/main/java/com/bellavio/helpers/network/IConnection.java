package com.bellavio.helpers.network;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.event.ArgEvent;

/**
 * A connection that can send byte messages, buffer them until flushed, and report the disconnect
 * reason through an event.
 */
public interface IConnection extends Disposable {
    /**
     * Disconnects, leaving the given time for remaining messages to be sent before the connection is closed
     *
     * @param timeForRemainingMessagesInSeconds time to wait after calling disconnect before closing, 0 closes immediately
     */
    void disconnect(double timeForRemainingMessagesInSeconds);

    /**
     * Disconnects immediately
     */
    default void disconnect() {
        disconnect(0);
    }

    @Override
    default void dispose() {
        // Only disconnects while connected, so disposing an already closed connection does not hit
        // a disconnect that rejects closed connections.
        if (isConnected()) disconnect();
    }

    long getBytesSent();

    long getPacketsSent();

    default void send(byte[] data) {
        send(data, true);
    }

    void send(byte[] data, boolean reliable);

    boolean isConnected();

    void flushMessages();

    void setSending(boolean value);

    boolean isSending();

    int getBufferSize();

    ArgEvent<Exception> eventOnDisconnected();
}
