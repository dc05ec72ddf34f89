/*
 * Runs a StreamConnection over a caller-supplied StreamPair. bind stores the pair and hands its
 * streams to initialize, and ensureNotStarted lets this happen only once per instance. Closing
 * only the receiver closes the input stream, while a full close also disposes the whole pair.
 */
package com.bellavio.helpers.network;

import com.bellavio.helpers.Misc;

/**
 * A connection over a local pair of streams
 */
public class LocalConnection extends StreamConnection {
    public LocalConnection() {
    }

    public LocalConnection(StreamPair local, ReceivingCallback receive) {
        bind(local, receive);
    }

    public LocalConnection(StreamPair local, ReceivingCallback receive, String prefix) {
        setPrefix(prefix);
        bind(local, receive);
    }

    @Override
    protected void closeReceiverOnly() {
        if (local != null) Misc.forceClose(local.In);
    }

    @Override
    protected void onClose() {
        super.onClose();
        Misc.forceClose(local);
    }

    public void bind(StreamPair local, ReceivingCallback receive) {
        Misc.notNull(local);
        ensureNotStarted();
        this.local = local;
        initialize(local.In, local.Out, receive);
    }

    private StreamPair local;
}
