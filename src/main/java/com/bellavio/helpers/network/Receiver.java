package com.bellavio.helpers.network;

import com.bellavio.helpers.async.SubProcess;

import java.io.EOFException;
import java.util.function.Consumer;

/**
 * A background thread runs the callback, which reads until the stream ends (it returns) or fails
 * (it throws); either is reported to onDisconnect on the dispatcher.
 */
public class Receiver extends SubProcess {
    public Receiver(String threadName, ReceivingCallback callback, ReceiverHelper helper, Consumer<Exception> onDisconnect) {
        this.start(threadName, () -> {
            Exception reason;
            try {
                callback.accept(helper);
                reason = new EOFException("End of stream reached");
            } catch (Exception ex) {
                reason = ex;
            }
            Exception finalReason = reason;
            post(() -> {
                end();
                if (onDisconnect != null) onDisconnect.accept(finalReason);
            });
        });
    }
}
