/*
 * A data source backed by a file. Its contents are read whole with Files.readAllBytes and streamed
 * with FileInputStream. Child sources treat this file as a parent directory and resolve a name
 * inside it.
 */
package com.bellavio.helpers.datasource;

import com.bellavio.helpers.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class FileSource extends AbstractDataSource implements SubableDataSource<FileSource> {


	// === Fields ==============================================================================

	private final File file;


	// === Constructor =========================================================================

	public FileSource(File file) {
		this.file=Misc.notNull(file);
		}


	// === API =================================================================================

	public File getFile() {
		return file;
		}


	// === Implementation ======================================================================

	@Override
	protected byte[] read() throws IOException {
		// The entire file is loaded into memory in one call, so memory use grows with file size.
		return Files.readAllBytes(file.toPath());
		}

	@Override
	public InputStream openInputStream() throws FileNotFoundException {
		return new FileInputStream(file);
		}

	@Override
	public FileSource getSub(String subName) {
		// Example: a source for dir with subName "a.txt" yields dir/a.txt. The new source starts
		// with an empty cache.
		return new FileSource(new File(file, subName));
		}

	@Override
	public String toString() {
		return file.getPath();
		}


	}
