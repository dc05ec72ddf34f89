package com.bellavio.minecraftlantoextporttool;

import com.bellavio.helpers.Misc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The LAN game for the tests: a loopback service that sends back what each connection sends. The
 * accepted sockets are kept, so a test can close the LAN side; those the tool closed are reported.
 */
final class LanEcho implements AutoCloseable {
	final BlockingQueue<Socket> accepted = new LinkedBlockingQueue<>();
	/** Connections whose other side (the tool) closed them. */
	final BlockingQueue<Socket> endedByTool = new LinkedBlockingQueue<>();
	private final ServerSocket server;

	LanEcho() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Misc.startDaemonThread("LAN echo", () -> {
			try {
				while (true) {
					Socket socket = server.accept();
					accepted.add(socket);
					Misc.startDaemonThread("LAN echo " + socket.getPort(), () -> echo(socket));
				}
			} catch (IOException closed) {
				// closed by the test
			}
		});
	}

	private void echo(Socket socket) {
		try {
			socket.getInputStream().transferTo(socket.getOutputStream());
			endedByTool.add(socket);
		} catch (IOException ignored) {
			// closed by the test
		} finally {
			Misc.forceClose(socket);
		}
	}

	char port() {
		return (char)server.getLocalPort();
	}

	@Override
	public void close() {
		Misc.forceClose(server);
		accepted.forEach(Misc::forceClose);
	}

	/** A loopback port that nothing listens on. */
	static char freePort() throws IOException {
		try (var socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return (char)socket.getLocalPort();
		}
	}
}
