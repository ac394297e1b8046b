package de.ei.metafile;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream para un fichero de un MetaFile
 */
public final class MFFileInputStream extends FilterInputStream
{
	private final long endpos;
	private long pos = 0;

	@Override
	public int available()
	{
		// Remaining bytes within this file's data, not what the wrapped stream could deliver; at most
		// Integer.MAX_VALUE for a file of 2 GiB or more.
		return (int) Math.min(endpos - pos, Integer.MAX_VALUE);
	}

	@Override
	public int read() throws IOException
	{
		int readChar = -1;
		// Once endpos bytes are consumed, -1 is returned even if the wrapped stream has more data.
		if (pos < endpos) {
			readChar = in.read();
			if (readChar >= 0)
				pos++;
		}
		return readChar;
	}

	@Override
	public int read(byte buf[]) throws IOException
	{
		return read(buf, 0, buf.length);
	}

	@Override
	public int read(byte buf[], int off, int len) throws IOException
	{
		int readlen = -1;
		if (pos < endpos) {
			// Reads are capped at the remaining count, e.g. 10 bytes left and len 4096 asks the
			// wrapped stream for 10.
			if (len > available())
				readlen = in.read(buf, off, available());
			else
				readlen = in.read(buf, off, len);
			if (readlen > 0)
				pos += readlen;
		}
		return readlen;
	}

	@Override
	public long skip(long n) throws IOException
	{
		long skipLen = 0;
		if (pos < endpos) {
			if (n > available())
				skipLen = in.skip(available());
			else
				skipLen = in.skip(n);
			if (skipLen > 0)
				pos += skipLen;
		}
		return skipLen;
	}

	/**
	 * Marking is not supported because pos could not be restored together with the wrapped stream.
	 */
	@Override
	public boolean markSupported()
	{
		return false;
	}

	@Override
	public synchronized void mark(int n)
	{
	}

	@Override
	public synchronized void reset() throws IOException
	{
		throw new IOException("reset not supported");
	}

	// Package methods
	/**
	 * Constructor del MFFileInputStream
	 * @param in el InputStream ya posicionado al inicio de los datos del fichero
	 * @param length el tamaño del fichero
	 */
	protected MFFileInputStream(InputStream in, long length)
	{
		super(in);
		endpos = length;
	}
}
