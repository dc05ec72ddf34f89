package com.bellavio.helpers.game;

/**
 * A map or one of its objects could not be loaded.
 */
public class MapLoadException extends Exception {
	private static final long serialVersionUID = 1L;

	public MapLoadException(String message, Throwable cause) {
		super(message, cause);
	}
}
