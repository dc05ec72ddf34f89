/*
 * Frames a message on the wire as a one-byte ID followed by the body that write produces.
 */
package com.bellavio.helpers.network;

import java.io.DataOutputStream;
import java.io.IOException;

public interface NetworkMessage extends NetworkObject {
    byte getMessageID();

    default void writeMessage(DataOutputStream output) throws IOException {
        output.writeByte(getMessageID());
        write(output);
    }
}
