package com.bellavio.helpers;

import java.util.function.Supplier;

/**
 * Can be useful for handling call-by-reference arguments.
 */
public class Mutable<T> implements Supplier<T> {
	/**
	 * Public and mutable: a callee writes here and the caller reads back.
	 */
	public T Value;

	public Mutable() {
	}

	public Mutable(T val) {
		this.Value = val;
	}

	@Override
	public T get() {
		return Value;
	}
}
