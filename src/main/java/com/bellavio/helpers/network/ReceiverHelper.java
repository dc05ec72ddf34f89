/*
 * Bundles what a receive callback needs: the data stream, the dispatcher that runs handlers, and a
 * liveness check. When another thread sets Disconnecting, the next check drains the stream and
 * throws, which stops further reading.
 */
package com.bellavio.helpers.network;

import com.bellavio.helpers.MiscIO;
import com.bellavio.helpers.async.dispatcher.Dispatcher;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

public class ReceiverHelper {
    public final DataInputStream Stream;
    public final Dispatcher Dispatcher;
    public final BooleanSupplier IsActive;
    public volatile boolean Disconnecting = false;

    public ReceiverHelper(Dispatcher dispatcher, InputStream originalStream, BooleanSupplier isActive) {
        Stream = new DataInputStream(originalStream);
        Dispatcher = dispatcher;
        IsActive = isActive;
    }

    /**
     * Drains the remaining input through MiscIO.skipBytes and then always throws, so callers
     * unwind as if the stream had ended.
     */
    public void skip() throws IOException {
        MiscIO.skipBytes(Stream);
        throw new IOException("End of stream reached");
    }

    public void checkDisconnecting() throws IOException {
        if (Disconnecting) skip();
    }

    /**
     * Handlers queued before a disconnect are still dispatched, but they do nothing if IsActive is
     * false when they execute.
     */
    public void post(Runnable action) throws IOException {
        checkDisconnecting();
        Dispatcher.dispatch(() -> {
            if (IsActive.getAsBoolean()) action.run();
        });
    }

    /**
     * Blocks until the dispatcher has run the action, then checks Disconnecting again, because the
     * connection may have closed during the wait. An interrupt becomes an IOException.
     */
    public void postBlocking(Runnable action) throws IOException {
        checkDisconnecting();
        try {
            Dispatcher.dispatchCreateWaiter(() -> {
                if (IsActive.getAsBoolean()) action.run();
            }).waitBlockingInterruptible();
            checkDisconnecting();
        } catch (InterruptedException e) {
            throw new IOException("postBlocking was interrupted", e);
        }
    }
}
