package com.bellavio.helpers.network;

import java.io.IOException;

/**
 * Like {@link ReceivingCallback}, but gives back a result.
 */
@FunctionalInterface
public interface ReceivingFunction<T> {
    T apply(ReceiverHelper receiver) throws IOException;
}
