/*
 * Stand-in for the limited input stream of the de.ei.commons library, which cannot be had here:
 * reads at most the given number of bytes of the stream it wraps; a negative size sets no limit.
 */
package de.ei.commons.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends FilterInputStream {

	private long remaining;

	/**
	 * @param in the stream to read from
	 * @param size the number of bytes to read at most, negative for no limit
	 */
	public LimitedInputStream(final InputStream in, final long size) {
		super(in);
		remaining = size;
	}

	@Override
	public int read() throws IOException {
		if (remaining == 0) return -1;
		int read = in.read();
		if (read >= 0 && remaining > 0) remaining--;
		return read;
	}

	@Override
	public int read(final byte[] buf, final int off, final int len) throws IOException {
		if (remaining == 0) return -1;
		int read = in.read(buf, off, remaining > 0 ? (int) Math.min(len, remaining) : len);
		if (read > 0 && remaining > 0) remaining -= read;
		return read;
	}

}
