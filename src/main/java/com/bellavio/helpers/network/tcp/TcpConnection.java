package com.bellavio.helpers.network.tcp;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.WeirdException;
import com.bellavio.helpers.network.ReceivingCallback;
import com.bellavio.helpers.network.StreamConnection;

import java.io.IOException;
import java.net.Socket;

/**
 * A connection over a TCP socket; it owns the socket and closes it on disconnect.
 */
public class TcpConnection extends StreamConnection {
	private final Socket socket;

	public TcpConnection(Socket socket, ReceivingCallback receive, String prefix) throws WeirdException {
		this.socket = Misc.notNull(socket);
		setPrefix(prefix);
		try {
			initialize(socket.getInputStream(), socket.getOutputStream(), receive);
		} catch (IOException e) {
			throw new WeirdException("Cannot get the streams of " + socket, e);
		}
	}

	@Override
	protected void closeReceiverOnly() {
		// Closing the socket's input stream would close the whole socket.
		try {
			socket.shutdownInput();
		} catch (IOException ignored) {
			// ignored
		}
	}

	@Override
	protected void onClose() {
		super.onClose();
		Misc.forceClose(socket);
	}
}
