/*
 * A data source for a resource located by path through MiscIO. Its contents are read by opening a
 * stream and reading it to the end. Child resources are formed by joining strings, not by
 * resolving paths.
 */
package com.bellavio.helpers.datasource;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Resource extends AbstractDataSource implements SubableDataSource<Resource> {


	// === Fields ==============================================================================

	private String resourcePath;


	// === Constructor =========================================================================

	public Resource(String resourcePath) {
		this.resourcePath=Misc.notNull(resourcePath);
		}

	public String getResourcePath() {
		return resourcePath;
		}


	// === Implementation ======================================================================

	@Override
	protected byte[] read() throws IOException {
		// The stream is closed after reading, including when reading fails.
		try (InputStream in=openInputStream()) {
			return MiscIO.readFully(in);
			}
		}

	@Override
	public InputStream openInputStream() throws FileNotFoundException {
		return MiscIO.getResource(resourcePath);
		}

	@Override
	public Resource getSub(String subName) {
		// No separator is inserted: "img/" plus "a.png" gives "img/a.png", but "img" plus "a.png"
		// gives "imga.png".
		return new Resource(resourcePath+subName);
		}

	@Override
	public String toString() {
		return resourcePath;
		}

	public boolean exists() {
		return MiscIO.resourceExists(resourcePath);
		}


	}
