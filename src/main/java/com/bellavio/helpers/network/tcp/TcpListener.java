/*
 * Runs a TCP server that accepts connections one at a time on a background subprocess and hands
 * each socket, with a continuation callback, to a user handler. The three constructors adapt a
 * task-returning, plain or callback-style handler to the same socket-plus-continuer form, and the
 * accept loop waits for that continuer before accepting again. start binds the server socket and
 * creates the worker, and stop ends it. A fatal accept error clears the worker in a posted
 * callback and goes to ErrorHandler, or to the dispatcher's unhandled-exception path when none is
 * set.
 */
package com.bellavio.helpers.network.tcp;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.SubProcess;
import com.bellavio.helpers.async.VTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

public final class TcpListener implements Disposable {
	private ListenerWorker lastWorker;
	/**
	 * Holds the requested port as an unsigned 16-bit char; start compares against it to skip
	 * rebinding when already listening there.
	 */
	private char currentPort = 0;
	private final BiConsumer<Socket,Runnable> handler;
	private Boolean nodelay;

	/**
	 * Read only by start when binding, so a later change affects the next bind, not the current
	 * socket.
	 */
	public int Backlog = 3;
	public Consumer<IOException> ErrorHandler;

	public TcpListener(BiConsumer<Socket,Runnable> handler) {
		this.handler = Misc.notNull(handler);
	}

	public TcpListener(Function<Socket,VTask> handler) {
		Misc.notNull(handler);
		// The listener does not accept another connection until the returned task has completed.
		// A handler that throws or returns no task lets it go on at once.
		this.handler = (socket,continuer) -> {
			VTask task = null;
			try {
				task = handler.apply(socket);
			} finally {
				if(task == null)
					continuer.run();
				else
					task.await(continuer);
			}
		};
	}

	public TcpListener(Consumer<Socket> handler) {
		Misc.notNull(handler);
		this.handler = (socket,continuer) -> {
			try {
				handler.accept(socket);
			} finally {
				// Running in finally lets the accept loop resume even when the handler throws; the
				// exception then still propagates.
				continuer.run();
			}
		};
	}

	/**
	 * When already listening on the same port this returns true without rebinding, so forceAddr is
	 * ignored but the new nodelay still applies to later connections: start(null, 8080, true)
	 * followed by start(host, 8080, false) keeps the first socket with nodelay off. A null
	 * forceAddr binds the wildcard address.
	 */
	public boolean start(InetAddress forceAddr, char port, Boolean nodelay) {
		this.nodelay = nodelay;
		if(isRunning()) {
			if(currentPort == port)
				return true;
			stop();
		}
		currentPort = port;
		ServerSocket server = null;
		try {
			server = new ServerSocket();
			server.bind(new InetSocketAddress(forceAddr, port), Backlog);
			lastWorker = new ListenerWorker(server);
			return true;
		} catch (IOException ex) {
			// The socket that could not bind is closed, so its handle is not kept.
			Misc.forceClose(server);
			// A bind failure whose message is exactly this text is not logged; any other failure
			// is logged, and both return false.
			if(!"Address already in use: JVM_Bind".equals(ex.getMessage()))
				Log.print("TcpListener could not start: " + Misc.printException(ex), Log.LOG_SERVERERROR);
			return false;
		}
	}

	public char getPort() {
		return currentPort;
	}

	public boolean isRunning() {
		if(lastWorker != null)
			return true;
		return false;
	}

	public Boolean getNodelay() {
		return nodelay;
	}

	public void stop() {
		if(lastWorker != null) {
			lastWorker.end();
			lastWorker = null;
		}
	}

	@Override
	public void dispose() {
		stop();
	}

	private void preHandle(Socket socket, Runnable continuer) {
		if(nodelay != null) {
			try {
				socket.setTcpNoDelay(nodelay);
			} catch (SocketException e) {
				Log.print("Listener: Setting nodelay = " + nodelay + " failed: " + e, Log.LOG_WARNING);
			}
		}
		// A failed nodelay setting is only logged; the handler still receives the socket.
		handler.accept(socket, continuer);
	}

	private class ListenerWorker extends SubProcess {
		private final ServerSocket server;
		ListenerWorker(ServerSocket server) {
			this.server = server;
			start("TcpListener " + server.getLocalSocketAddress(), () -> {
				try {
					while(!Thread.interrupted()) {
						var accepted = server.accept();
						// The accept thread blocks on the waiter created here until the continuer
						// runs, so at most one handler is in progress between accepts.
						dispatcher.dispatchCreateWaiter(continuer -> {
							// If stop ran after accept returned, the socket is closed instead of
							// handled, and the continuer still runs so the wait ends.
							if(isRunning())
								preHandle(accepted, continuer);
							else {
								Misc.forceClose(accepted);
								continuer.run();
							}
						}).waitBlockingInterruptible();
					}
				} catch (IOException ex) {
					Misc.forceClose(server);
					// Clearing lastWorker here makes isRunning false, so a later start binds a new
					// socket.
					post(() -> {
						lastWorker = null;
						if(ErrorHandler == null)
							dispatcher.handleUnhandledException(ex);
						else
							ErrorHandler.accept(ex);
					});
				} catch (InterruptedException e) {
					// Ignore
				}
			});
		}

		@Override
		protected void onEnd() {
			super.onEnd();
			// Closing the server socket makes a blocked accept throw, which ends the loop through
			// the IOException branch.
			Misc.forceClose(server);
		}
	}
}
