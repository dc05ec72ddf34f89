package com.bellavio.helpers;

/**
 * Something went wrong that should never happen.
 */
public class WeirdException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeirdException(String message, Throwable cause) {
		super(message, cause);
	}
}
