/*
 * Stand-in for the string helpers of the de.ei.commons library, which cannot be had here:
 * only the members that the metafile classes call.
 */
package de.ei.commons.util;

import java.util.HexFormat;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * @param value the string to check
	 * @return <code>true</code> if the string is <code>null</code> or empty
	 */
	public static boolean isEmpty(final String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * @param bytes the bytes to convert
	 * @return two lower-case hex digits for each byte, as md5sum prints them
	 */
	public static String asHex(final byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

}
