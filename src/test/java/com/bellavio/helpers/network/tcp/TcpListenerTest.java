/*
 * Starts a TcpListener on a dispatcher thread with a handler that acts by connection count. The
 * first connection throws, the second returns no task, and later ones write one byte and close the
 * socket. Three clients connect and only the third expects a reply, which shows that the listener
 * keeps handling connections after both bad cases.
 */
package com.bellavio.helpers.network.tcp;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.StandInProcess;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TcpListenerTest
{

    @Test
    void connectionsAfterOneWhoseHandlerThrowsOrGivesNoTaskAreStillHandled() throws Exception
    {
        ThreadDispatcher dispatcher = ThreadDispatcher.runOnNewThread("listener dispatcher", false);
        // Discards every exception the dispatcher reports as unhandled.
        dispatcher.setUnhandledExceptionHandler(e -> {});
        char port = StandInProcess.freePort();
        AtomicInteger connections = new AtomicInteger();
        TcpListener listener = dispatcher.dispatchCreateGetWaiter(() -> {
            TcpListener l = new TcpListener(socket -> {
                // The atomic count decides each connection's role by the order in which the
                // handler sees it.
                switch (connections.incrementAndGet())
                {
                    case 1:
                        throw new IllegalStateException("handler fails");
                    case 2:
                        return null;
                    default:
                        // Try-with-resources on the existing variable closes the socket once the
                        // byte is written, which ends the client's read.
                        try (socket)
                        {
                            socket.getOutputStream().write(3);
                        }
                        catch (IOException e)
                        {
                            // Wraps the IOException because the handler lambda cannot throw a
                            // checked exception.
                            throw new UncheckedIOException(e);
                        }
                        return VTask.COMPLETED_TASK;
                }
            });
            // If start returns false, the waiter yields null and assertNotNull fails.
            return l.start(InetAddress.getLoopbackAddress(), port, null) ? l : null;
        }).waitBlocking();
        assertNotNull(listener);
        try (Socket first = new Socket(InetAddress.getLoopbackAddress(), port);
             Socket second = new Socket(InetAddress.getLoopbackAddress(), port);
             Socket third = new Socket(InetAddress.getLoopbackAddress(), port))
        {
            // A five-second timeout makes a listener that stopped handling connections fail the
            // read instead of hanging it.
            third.setSoTimeout(5_000);
            assertEquals(3, third.getInputStream().read());
        }
        finally
        {
            // stop runs on the dispatcher before that dispatcher is disposed.
            dispatcher.dispatch(listener::stop);
            dispatcher.dispose();
        }
    }
}
