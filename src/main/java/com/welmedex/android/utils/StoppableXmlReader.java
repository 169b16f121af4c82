/*
 * A Reader wrapper that throws IOException on the next read once the static shouldAbortRead flag
 * is set, which lets other code stop an XML parse in progress.
 */
package com.welmedex.android.utils;

import java.io.IOException;
import java.io.Reader;

public class StoppableXmlReader extends Reader {
	/**
	 * Shared by every instance, so setting it stops all wrapped reads; nothing here resets it, so
	 * reads keep failing until something clears it.
	 */
	public static boolean shouldAbortRead = false;
	private Reader reader = null;

	public StoppableXmlReader(Reader reader) {
		this.reader = reader;
	}

	@Override
	public int read() throws IOException {
		if (shouldAbortRead)
			throw new IOException("Read aborted by user.");
		return reader.read();
	}

	@Override
	public int read(char[] buf, int offset, int length) throws IOException {
		if (shouldAbortRead)
			throw new IOException("Read aborted by user.");
		// The flag is checked only before each read, so a read already blocked in the wrapped
		// reader is not interrupted.
		return reader.read(buf, offset, length);
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
