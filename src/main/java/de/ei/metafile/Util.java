package de.ei.metafile;

import de.ei.commons.exception.BaseException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Several methods are in this class used by one ore more other classes.
 * @see Constants
 */
public class Util {

	private static final Charset ISO88591 = Charset.forName("ISO-8859-1");

	/**
	 * Reads a number of offset length from a file.
	 * The number is stored as right-aligned decimal text padded with spaces.
	 * @param mf The RandomAccessFile to read a number.
	 * @return The number from the file.
	 * @throws IOException
	 * @throws BaseException
	 */
	public static long readNumber(final RandomAccessFile mf) throws IOException, BaseException {
		byte[] buf = new byte[Metafile.OFFSET_LEN];
		// A short read throws instead of parsing a partial number.
		if (mf.read(buf) != Metafile.OFFSET_LEN)
			throw new BaseException("Unexpected end of file.");
		return byteArrayToNumber(buf);
	}

	/**
	 * Writes a number of offset length into a file.
	 * The number is stored as right-aligned decimal text padded with spaces.
	 * @param mf The RandomAccessFile to write the number.
	 * @param num The number to write.
	 * @throws BaseException
	 * @throws IOException
	 */
	public static void writeNumber(final RandomAccessFile mf, final long num) throws BaseException, IOException {
		byte[] buf = numberToByteArray(num, Metafile.OFFSET_LEN);
		mf.write(buf);
	}

	/**
	 * Converts a Long to a byte array.
	 * @param num long to convert
	 * @param len Length of byte array
	 * @return byte array
	 * @throws BaseException
	 */
	public static byte[] numberToByteArray(final long num, final int len) throws BaseException {
		byte[] buf = new byte[len];
		byte[] tmp = Long.toString(num).getBytes();
		if (tmp.length > len)
			throw new BaseException("The number '" + num + "' has more then " + len + " digits.");
		// The number is right-aligned and padded on the left with spaces. Example: num=1234 and
		// len=16 give 12 spaces followed by "1234". A negative number keeps its '-' in the digit
		// count. A number with more than len characters throws.
		int off = len - tmp.length;
		if (off > 0) {
			for (int i=0;i<off;) buf[i++] = ' ';
		}
		for (int i=0;i<tmp.length;i++) {
			buf[i+off] = tmp[i];
		}
		return buf;
	}

	/**
	 * Converts a byte array to a Long
	 * @param buf byte array to convert
	 * @return converted Long
	 * @throws BaseException
	 */
	public static long byteArrayToNumber(final byte[] buf) throws BaseException {
		final long res;
		final String tmp = new String(buf);
		try {
			// trim removes the padding. A buffer of only spaces becomes "" and fails as an invalid
			// number.
			res = Long.parseLong(tmp.trim());
		} catch (NumberFormatException ex) {
			throw new BaseException("Read invalid number.", ex);
		}
		return res;
	}

	/**
	 * Convert a Java UCS-16BE string to a byte array with ISO-8859-1 chars.
	 * @param utf16 Java UCS-16BE string
	 * @return byte array with ISO-8859-1 chars
	 */
	public static byte[] toISO88591(final String utf16) {
		final byte[] res;
		if (utf16 == null) {
			res = null;
		} else {
			// Characters outside ISO-8859-1 cannot be mapped and are replaced.
			res = utf16.getBytes(ISO88591);
		}
		return res;
	}

	/**
	 * Convert a byte array with ISO-8859-1 chars to a Java UCS-16BE string.
	 * @param buf byte array with ISO-8859-1 chars
	 * @return Java UCS-16BE string
	 */
	public static String fromISO88591(final byte[] buf) {
		final String res;
		if (buf == null) {
			res = null;
		} else {
			// Each byte maps to exactly one char, so every byte array decodes.
			res = ISO88591.decode(ByteBuffer.wrap(buf)).toString();
		}
		return res;
	}

	/**
	 * Check if the given nameLen in the valid range. 
	 * Valid range is <code>1</code>..<code>32767</code>
	 * @param nameLen the length to check
	 * @throws BaseException If nameLen not in the valid range.
	 */
	public static void checkNameLen(final long nameLen) throws BaseException {
		// The upper bound is Short.MAX_VALUE.
		if ((nameLen < 1) || (nameLen > 32767L))
			throw new BaseException("nameLen isn't between 1 and 32767: " + nameLen);
	}

	/**
	 * Check if the given valueLen in the valid range. 
	 * Valid range is <code>0</code>..<code>2147483647</code>
	 * @param valueLen the length to check
	 * @throws BaseException If valueLen not in the valid range.
	 */
	public static void checkValueLen(final long valueLen) throws BaseException {
		// The upper bound is Integer.MAX_VALUE. Zero is allowed, so an empty value passes.
		if ((valueLen < 0) || (valueLen > 2147483647L))
			throw new BaseException("valueLen isn't between 1 and 2147483647: " + valueLen);
	}

}
