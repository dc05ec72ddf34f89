/*
 * Performs a one-time networking warm-up: the first call opens a server socket on an automatically
 * chosen local port, connects a client socket to it, and ignores every failure.
 */
package com.bellavio.helpers.network;

import com.bellavio.helpers.Misc;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public final class MiscNet {
    private MiscNet() { }

    private static final Object lockWarmup = new Object();
    private static boolean warmedUp;

    /**
     * The flag is set under the lock before the work runs. Concurrent callers wait, and later
     * calls return at once, even if the warm-up failed.
     */
    public static void ensureNetworkingWarmupIsDone() {
        synchronized (lockWarmup) {
            if (warmedUp) return;
            warmedUp = true;
            Misc.runUninterruptable("Warmup Networking hack", () -> {
                try {
                    System.out.println("Warming up Socket & co.");
                    try (ServerSocket server = new ServerSocket()) {
                        server.bind(null);
                        try (Socket socket = new Socket()) {
                            Misc.createCloseTimeout(socket, 0.1);
                            socket.connect(server.getLocalSocketAddress());
                        } catch (IOException ignored) { }
                    } catch (IOException ignored) { }
                } catch (Exception ignored) { }
            });
        }
    }
}
