/*
 * Stand-in for the exception class of the de.ei.commons library, which cannot be had here:
 * the checked exception that the metafile classes throw.
 */
package de.ei.commons.exception;

public class BaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public BaseException(final String message) {
		super(message);
	}

	public BaseException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
