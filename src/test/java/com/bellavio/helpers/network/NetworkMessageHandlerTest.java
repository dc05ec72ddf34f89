/*
 * Round-trips one message. The handler serializes a Number, a ReceiverHelper reads those bytes
 * back, and the receiving callback rebuilds the message with the registered factory and passes it
 * to the registered handler.
 */
package com.bellavio.helpers.network;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.async.dispatcher.LockingDispatcher;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NetworkMessageHandlerTest
{

    /**
     * Message ID 7, whose payload is one big-endian int written by DataOutputStream and read back
     * by DataInputStream.
     */
    private static class Number implements NetworkMessage
    {
        int value;

        @Override
        public byte getMessageID()
        {
            return 7;
        }

        @Override
        public void read(DataInputStream input) throws IOException
        {
            value = input.readInt();
        }

        @Override
        public void write(DataOutputStream output) throws IOException
        {
            output.writeInt(value);
        }
    }

    @Test
    void aMessageRegisteredThroughAFactoryFunctionIsReceivedWithoutAStateChecker() throws Exception
    {
        NetworkMessageHandler handler = new NetworkMessageHandler();
        List<Integer> received = new ArrayList<>();
        // The factory ignores its receiver argument and makes a fresh Number for each incoming
        // message.
        handler.registerMessage(receiver -> new Number(), (Number message) -> received.add(message.value));

        Number message = new Number();
        message.value = 42;
        // The locking dispatcher runs what the receiver posts at once.
        ReceiverHelper helper = new ReceiverHelper(new LockingDispatcher(new Object()), new ByteArrayInputStream(handler.write(message)), () -> true);
        handler.createReceivingCallback(false).accept(helper);
        // Exactly the written value is expected, so read must consume the same four bytes that
        // write produced.
        assertEquals(List.of(42), received);
    }
}
