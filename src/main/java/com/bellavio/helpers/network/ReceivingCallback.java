package com.bellavio.helpers.network;

import java.io.IOException;

/**
 * Reads from the receiver's stream on the receiving thread.
 */
@FunctionalInterface
public interface ReceivingCallback {
    void accept(ReceiverHelper receiver) throws IOException;
}
