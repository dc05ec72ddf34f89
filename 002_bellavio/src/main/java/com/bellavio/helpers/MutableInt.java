package com.bellavio.helpers;

/**
 * A mutable int value, e.g. for handling call-by-reference arguments.
 */
public class MutableInt {
	public int Value;

	public MutableInt(int val) {
		this.Value = val;
	}
	/**
	 * Without an argument Value starts at Java's default, 0.
	 */
	public MutableInt(){}
}
