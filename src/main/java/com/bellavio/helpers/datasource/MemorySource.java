/*
 * A data source over a byte array held by reference. read() returns that same array, so the
 * base-class cache shares the caller's array. Each stream opened here reads it from the start.
 */
package com.bellavio.helpers.datasource;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MemorySource extends AbstractDataSource {


	// === Fields ==============================================================================

	private byte[] data;


	// === Constructor =========================================================================

	public MemorySource(byte[] data) {
		this.data=data;
		}

	/**
	 * In-memory data has no path, so the fixed string "?" is returned.
	 */
	public String getResourcePath() {
		return "?";
		}


	// === Implementation ======================================================================

	@Override
	protected byte[] read() throws IOException {
		return data;
		}

	@Override
	public InputStream openInputStream() throws FileNotFoundException {
		// Each call makes a new stream positioned at the first byte.
		return new ByteArrayInputStream(data);
		}

	@Override
	public String toString() {
		return "[Byte Source]";
		}


	}
