package com.bellavio.helpers;

/**
 * Input that does not have the expected format.
 */
public class FormatException extends Exception {
	private static final long serialVersionUID = 1L;

	public FormatException(String message) {
		super(message);
	}

	public FormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
