/*
 * Base for data sources that can keep their whole contents in memory. preload() fills a volatile
 * byte cache through read(), load() fills it only when empty, and unload() drops it. The stream
 * openers read from the cache when it is present, and otherwise open a fresh stream through
 * openInputStream().
 */
package com.bellavio.helpers.datasource;

import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractDataSource implements DataSource {


	// === Fields ==============================================================

	private volatile byte[] buffer;


	// === Implementation ======================================================

	protected abstract byte[] read() throws IOException;
	protected abstract InputStream openInputStream() throws FileNotFoundException;


	// === DataSource Implementation ===========================================

	@Override
	public void preload() throws IOException {
		buffer=read();
		}

	@Override
	public Task<IOException> preloadAsync() {
		// When the data is already cached, no async work starts and a Task built with null is
		// returned.
		if (buffer==null) return Async.runAsyncWrap(this::preload);
		return new Task<>(null);
		}

	@Override
	public byte[] load() throws IOException {
		// After the first call, every call returns the same array until unload() clears it.
		if (buffer==null) preload();
		return buffer;
		}

	@Override
	public void unload() {
		buffer=null;
		}

	@Override
	public BufferedInputStream openBufferedStream() throws FileNotFoundException {
		// The cache is checked when the stream is opened, so a later unload() does not affect a
		// stream that is already open.
		return new BufferedInputStream(
			(buffer!=null) ? new ByteArrayInputStream(buffer) : openInputStream()
			);
		}

	@Override
	public BufferedInputStream openBufferedStream(int size) throws FileNotFoundException {
		return new BufferedInputStream(
			(buffer!=null) ? new ByteArrayInputStream(buffer) : openInputStream(),
			size
			);
		}


	}
