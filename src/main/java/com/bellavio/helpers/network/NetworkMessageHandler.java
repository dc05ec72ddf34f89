/*
 * Keeps a 256-slot table that maps one-byte message IDs to receive callbacks, and builds outgoing
 * byte arrays with a leading ID. Registered messages are read into a fresh instance on the
 * receiving thread, and their handler is posted through ReceiverHelper.post.
 * createReceivingCallback takes a copy of the table, so registrations must come before it.
 * StateChecker is captured at registration time and runs before the callback.
 */
package com.bellavio.helpers.network;

import com.bellavio.helpers.DataHelper;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.WrapException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Helps parsing network "packets" by adding IDs to messages and calling the registered callbacks
 */
public class NetworkMessageHandler {
    public static final int NumMaxCallbacks = 256;

    private final DataHelper dataHelper = new DataHelper();
    private final DataOutputStream writer = dataHelper.getStream();
    private final ReceivingCallback[] registered = new ReceivingCallback[NumMaxCallbacks];

    public Consumer<Exception> UncaughtExceptionHandler;
    public ReceivingCallback StateChecker;

    /**
     * Registers the specified callback to be called when the specified message type is received
     * @param factory called once with null to get the message ID, then once for each received message
     */
    public <T extends NetworkMessage> void registerMessage(ReceivingFunction<T> factory, Consumer<T> handler) {
        // Captured now, so a later change to StateChecker doesn't affect this registration.
        ReceivingCallback stateChecker = StateChecker;

        try {
            // factory.apply(null) builds a throwaway instance only to read its ID. An IOException
            // from it is rethrown unchecked as a WrapException.
            registerCallback(factory.apply(null).getMessageID(), receiver -> {
                if (stateChecker != null) stateChecker.accept(receiver);

                T dto = factory.apply(receiver);
                dto.read(receiver.Stream);
                // The body is read on the receiving thread and only the handler is posted. post
                // drops the handler if the connection is no longer active when it runs.
                receiver.post(() -> {
                    try {
                        handler.accept(dto);
                    } catch (Exception ex) {
                        // UncaughtExceptionHandler is read when the handler runs, not at
                        // registration. Without it, the exception propagates out of the dispatched
                        // task.
                        if (UncaughtExceptionHandler == null) throw ex;
                        UncaughtExceptionHandler.accept(ex);
                    }
                });
            });
        } catch (IOException e) {
            throw new WrapException(e);
        }
    }
    /**
     * Same flow as the overload above, but the Supplier is called both for the ID and once per
     * received message, and StateChecker is applied only through registerCallback.
     */
    public <T extends NetworkMessage> void registerMessage(Supplier<T> factory, Consumer<T> handler) {
        registerCallback(factory.get().getMessageID(), receiver -> {
            T msg = factory.get();
            msg.read(receiver.Stream);
            receiver.post(() -> {
                try {
                    handler.accept(msg);
                } catch (Exception ex) {
                    if (UncaughtExceptionHandler == null) throw ex;
                    UncaughtExceptionHandler.accept(ex);
                }
            });
        });
    }

    public void registerCallback(byte messageID, ReceivingCallback callback) {
        ReceivingCallback stateChecker = StateChecker;
        // Misc.byteToInt turns the signed ID into an index into the 256-slot table.
        int index = Misc.byteToInt(messageID);
        // Each ID can hold only one callback. unregisterCallback frees the slot for reuse.
        if (registered[index] != null) throw new IllegalArgumentException("MessageID already used");
        registered[index] = stateChecker == null ? callback : receiver -> {
            try {
                stateChecker.accept(receiver);
            } catch (IOException ex) {
                // Logs which message ID failed the state check, then rethrows the exception to the
                // reader.
                Log.print("Msg " + index + " in bad state", Log.LOG_DEVELOPER);
                throw ex;
            }

            callback.accept(receiver);
        };
    }
    public void unregisterCallback(byte messageID) {
        int index = Misc.byteToInt(messageID);
        registered[index] = null;
    }

    /**
     * The returned callback works on a copy of the table, so callbacks registered or unregistered
     * afterwards need a new receiving callback.
     */
    public ReceivingCallback createReceivingCallback(boolean looping) {
        return new NetworkMessageCallback(registered, looping);
    }

    /**
     * Writes the ID and body into the single DataHelper stream that this handler owns, and returns
     * the bytes that finish produces.
     */
    public byte[] write(NetworkMessage msg) {
        try {
            msg.writeMessage(writer);
            return dataHelper.finish();
        } catch (IOException e) {
            throw new WrapException("DataHelper error?", e);
        }
    }
}
