/*
 * Signals protocol-level receive failures, such as unknown message IDs, as an IOException.
 */
package com.bellavio.helpers.network;

import com.bellavio.helpers.Misc;

import java.io.IOException;

public class NetworkMessageException extends IOException {
    private static final long serialVersionUID = 1;

    public NetworkMessageException(String message) {
        super(message);
    }

    public NetworkMessageException(Throwable cause) {
        super(cause);
    }

    public NetworkMessageException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Formats the exception as the name from Misc.getClassName, a colon and the localized message.
     */
    @Override
    public String toString() {
        return Misc.getClassName(this) + ": " + this.getLocalizedMessage();
    }
}
