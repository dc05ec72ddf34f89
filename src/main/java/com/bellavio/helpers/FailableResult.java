package com.bellavio.helpers;

/**
 * The result of an action that may have failed: the value, or the exception it failed with.
 */
public class FailableResult<R, E extends Throwable> {
	public final R Value;
	public final E Exception;

	public FailableResult(R value) {
		this(value, null);
	}

	public FailableResult(E exception) {
		this(null, exception);
	}

	public FailableResult(R value, E exception) {
		Value = value;
		Exception = exception;
	}
}
