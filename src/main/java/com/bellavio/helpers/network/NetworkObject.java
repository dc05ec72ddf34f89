/*
 * Contract for types that serialize themselves to and from binary data streams. read must consume
 * exactly the bytes that write produced.
 */
package com.bellavio.helpers.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface NetworkObject {
    void read(DataInputStream input) throws IOException;
    void write(DataOutputStream output) throws IOException;
}
