/*
 * Opens TCP client sockets on background task workers and reports success or failure as a result
 * object instead of throwing. A host string is first resolved on its own worker, and the connect
 * step is chained onto that task, so it starts only after resolution; a resolution failure is
 * carried straight into the connect result. All public connect overloads end in one private worker
 * that owns a new Socket and closes it when the task is cancelled or aborted.
 */
package com.bellavio.helpers.network.tcp;

import com.bellavio.helpers.FailableResult;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.TaskWorker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public final class TcpConnecter {
	public static Task<ResolveResult> resolveAddressAsync(final String address) {
		return new TaskWorker<ResolveResult>("IP address resolver") {
			@Override
			protected ResolveResult doWork() {
				try {
					return new ResolveResult(InetAddress.getByName(address));
				} catch (UnknownHostException e) {
					Log.print("Cannot resolve IP address '" + address + "': " + e, Log.LOG_ERROR);
					return new ResolveResult(e);
				}
			}
		}.startTask();
	}

	public static class ResolveResult extends FailableResult<InetAddress, UnknownHostException> {
		public ResolveResult(InetAddress value) {
			super(value);
		}

		public ResolveResult(UnknownHostException exception) {
			super(exception);
		}
	}

	public static class Result extends FailableResult<Socket,Exception> {
		public Result(Socket value) {
			super(value);
		}

		public Result(Exception exception) {
			super(exception);
		}
	}

	/**
	 * The port is a char, an unsigned 16-bit value, so it covers exactly 0 to 65535; a null
	 * nodelay leaves the socket's default TCP_NODELAY setting.
	 */
	public static Task<Result> connectAsync(String ip, char port, Boolean nodelay) {
		return resolveAddressAsync(ip).awaitAndContinueTask(address -> {
			if(address.Exception != null)
				return new Task<>(new Result(address.Exception));
			return connectAsync(address.Value, port, nodelay);
		});
	}

	public static Task<Result> connectAsync(InetAddress address, char port, Boolean nodelay) {
		return connectAsync(address, port, null, nodelay);
	}

	public static Task<Result> connectAsync(SocketAddress address, Boolean nodelay) {
		// Null and 0 fill the unused host and port; because fullAddress is non-null, the worker
		// connects to it directly.
		return connectAsync(null, (char)0, address, nodelay);
	}

	private static Task<Result> connectAsync(InetAddress address, char port, SocketAddress fullAddress, Boolean nodelay) {
		return new TaskWorker<Result>("Connecter") {
			private final Socket socket = new Socket();

			@Override
			protected void handleCancelled(Result result) {
				Misc.forceClose(socket);
			}

			@Override
			protected Result doWork() {
				try {
					if(nodelay != null)
						socket.setTcpNoDelay(nodelay);
					socket.connect(fullAddress == null ? new InetSocketAddress(address, port) : fullAddress);
					return new Result(socket);
				} catch (IllegalArgumentException | IOException ex) {
					return new Result(ex);
				}
			}

			@Override
			protected void onAbort() {
				super.onAbort();
				// Closing the socket from this thread makes a connect still blocked in doWork fail
				// with an IOException, which doWork turns into a failed Result.
				handleCancelled(null);
			}
		}.startTask();
	}

	private TcpConnecter() {
		// empty & private
	}
}
