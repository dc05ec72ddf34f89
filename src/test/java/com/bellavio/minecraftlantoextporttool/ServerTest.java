/*
 * Drives a Server whose every call, from construction through start to dispose, runs on one
 * ThreadDispatcher thread while the test thread blocks for the result. A queue fed by the server's
 * Error, Connected and Disconnect events records what it logs. Each test starts the server on an
 * external port and a LAN port, connects over loopback, and compares the bytes it gets back and
 * the log lines. Setup registers the listeners before any start; teardown disposes the server on
 * the dispatcher, then closes the LanGameEcho process and the dispatcher.
 */
package com.bellavio.minecraftlantoextporttool;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.StandInProcess;
import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerTest
{

    /**
     * Server construction, start and dispose all go through this single thread.
     */
    private final ThreadDispatcher dispatcher = ThreadDispatcher.runOnNewThread("test dispatcher", false);
    /** What the tool's window would log: the server's errors, connects and disconnects. */
    private final BlockingQueue<String> log = new LinkedBlockingQueue<>();
    /**
     * A LanGameEcho process: its port is the forward target and its output queue yields the lines
     * it prints.
     */
    private StandInProcess lan;
    private Server server;

    @BeforeEach
    void start() throws Exception
    {
        lan = new StandInProcess("LanGameEcho");
        server = onDispatcher(() ->
        {
            var s = new Server();
            s.Error.register(log::add);
            // Each connected client gets its own Disconnect listener, so every client adds one
            // line ending " connected" and later one ending " disconnected", both starting with
            // the client's text.
            s.Connected.register(client ->
            {
                log.add(client + " connected");
                client.Disconnect.register(e -> log.add(client + " disconnected"));
            });
            return s;
        });
    }

    @AfterEach
    void stop() throws Exception
    {
        onDispatcher(() ->
        {
            server.dispose();
            return null;
        });
        lan.close();
        dispatcher.dispose();
    }

    private <T> T onDispatcher(Supplier<T> action)
    {
        // The caller blocks until the supplier has run on the dispatcher thread and gets its value
        // back; stop returns null because only the wait matters there.
        return dispatcher.dispatchCreateGetWaiter(action).waitBlocking();
    }

    private boolean startServer(char externalPort, char lanPort)
    {
        // A port is a char here, which covers exactly 0 to 65535.
        return onDispatcher(() -> server.start(externalPort, lanPort));
    }

    private static Socket connect(char port) throws IOException
    {
        var socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // The 5-second read timeout turns a hang into a SocketTimeoutException instead of a stuck
        // test.
        socket.setSoTimeout(5_000);
        return socket;
    }

    private String nextLog() throws InterruptedException
    {
        // Gives null if nothing is logged within 5 seconds, so the following startsWith or
        // endsWith fails with a NullPointerException instead of blocking.
        return log.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void withoutLanGameTheErrorIsLoggedAndTheClientClosed_aTakenPortIsReported() throws Exception
    {
        // Nothing in this test listens on the second port, so the server's onward connection is
        // refused.
        char externalPort = StandInProcess.freePort();
        assertTrue(startServer(externalPort, StandInProcess.freePort()));
        try (var client = connect(externalPort))
        {
            // -1 means the server closed the player's connection after the LAN side failed.
            assertEquals(-1, client.getInputStream().read());
        }
        assertTrue(nextLog().startsWith("ConnectException"));

        // Port 0 binds any free port with a backlog of 1; keeping the socket open keeps the port
        // taken while start tries it.
        try (var taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // The same Server is started a second time; the refusal shows both as false and as the
            // log line naming the port.
            assertFalse(startServer((char)taken.getLocalPort(), lan.port));
            assertEquals("Could not start on port " + taken.getLocalPort(), nextLog());
        }
    }

    @Test
    void aDisconnectOnOneSideEndsTheOther() throws Exception
    {
        char externalPort = StandInProcess.freePort();
        assertTrue(startServer(externalPort, lan.port));

        // The player leaves: the tool closes its connection to the LAN game.
        try (var client = connect(externalPort))
        {
            // One byte makes the round trip through the server and the echo process before the
            // player closes.
            client.getOutputStream().write(1);
            assertEquals(1, client.getInputStream().read());
        }
        // The echo process printed a connected line for the server's connection; its next line
        // must be that same line with "disconnected", so the tool closed that connection.
        String lanSide = lan.output.poll(5, TimeUnit.SECONDS);
        assertEquals(lanSide.replace("connected", "disconnected"), lan.output.poll(5, TimeUnit.SECONDS));

        // A LAN game that sends its last bytes and closes at once: the player still gets them all,
        // then the tool closes the player's connection.
        var last = new byte[1_000_000];
        // The fixed seed makes the million bytes the same on every run.
        new Random(2).nextBytes(last);
        // A plain ServerSocket takes the echo process's place, so the test decides when the LAN
        // side writes and closes.
        try (var lanGame = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            externalPort = StandInProcess.freePort();
            assertTrue(startServer(externalPort, (char)lanGame.getLocalPort()));
            try (var client = connect(externalPort))
            {
                // accept returns once the server has connected onward for this client; closing
                // lanSide2 right after the write is the abrupt close under test.
                try (var lanSide2 = lanGame.accept())
                {
                    lanSide2.getOutputStream().write(last);
                }
                // Every byte must arrive before the -1, so the server delivers all the LAN side
                // sent before closing the player's side.
                assertArrayEquals(last, client.getInputStream().readNBytes(last.length));
                assertEquals(-1, client.getInputStream().read());
            }
        }
        // Exactly these four lines come next, in order; an error line in between would fail the
        // endsWith check.
        for (String expected : new String[] { "connected", "disconnected", "connected", "disconnected" })
            assertTrue(nextLog().endsWith(" " + expected));
    }
}
