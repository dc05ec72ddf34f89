/*
 * Dispatches incoming messages by reading a one-byte ID and calling the callback stored for that
 * ID, either once or repeatedly when looping.
 */
package com.bellavio.helpers.network;

import java.io.IOException;
import java.util.Arrays;

public class NetworkMessageCallback implements ReceivingCallback {
    private final ReceivingCallback[] _lookup;
    private final boolean _looping;

    public NetworkMessageCallback(ReceivingCallback[] lookup, boolean looping) {
        // Arrays.copyOf makes a new array padded to 256 entries, so every unsigned byte ID is a
        // valid index and later changes to the handler's table don't reach this callback.
        _lookup = Arrays.copyOf(lookup, NetworkMessageHandler.NumMaxCallbacks);
        _looping = looping;
    }

    @Override
    public void accept(ReceiverHelper receiver) throws IOException {
        int previousMessage = -1;
        do {
            int messageId = receiver.Stream.readUnsignedByte();
            receiver.checkDisconnecting();

            ReceivingCallback entry = _lookup[messageId];

            // An unregistered ID aborts reading and reports the previous ID, because a wrong byte
            // count in that message's read would shift the stream.
            if (entry == null) {
                throw new NetworkMessageException("Unknown network message ID '" + messageId + "' (previous message ID was '" + previousMessage + "')");
            } else {
                previousMessage = messageId;
                entry.accept(receiver);
            }

        } while (_looping);
    }
}
