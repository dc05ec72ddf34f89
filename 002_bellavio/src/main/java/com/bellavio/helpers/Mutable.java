package com.bellavio.helpers;

/**
 * Can be useful for handling call-by-reference arguments.
 */
public class Mutable<T> {
	/**
	 * Public and mutable: a callee writes here and the caller reads back.
	 */
	public T Value;

	public Mutable(T val) {
		this.Value = val;
	}
}
