/*
 * Wraps an input stream, passes a copy of every chunk read to a consumer, and refuses reads from
 * any thread except the one that built it.
 */
package com.bellavio.helpers;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DebugInputStream extends FilterInputStream {
	
	private ThrowingConsumer<byte[], IOException> consumer;
	private Thread myThread;
	
	public DebugInputStream(InputStream in, ThrowingConsumer<byte[], IOException> consumer) {
		super(in);
		this.consumer = Misc.notNull(consumer);
		this.myThread = Thread.currentThread();
	}
	
	@Override
	public int read() throws IOException {
		if (Thread.currentThread() != myThread) {
			throw new IllegalStateException("Called from the wrong thread");
		}
		int val = in.read();
		if (val != -1) {
			consumer.accept(new byte[] { Misc.intToByte(val) });
		}
		return val;
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (Thread.currentThread() != myThread) {
			throw new IllegalStateException("Called from the wrong thread");
		}
		int val = super.read(b, off, len);
		if (val > 0) {
			// Copies only the bytes actually read, so the consumer never gets the caller's buffer.
			// A result of -1 or 0 sends nothing.
			byte[] buffer = new byte[val];
			System.arraycopy(b, off, buffer, 0, val);
			consumer.accept(buffer);
		}
		return val;
	}
	
}
