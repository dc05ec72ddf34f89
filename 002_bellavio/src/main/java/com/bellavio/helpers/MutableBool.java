package com.bellavio.helpers;

/**
 * Can be useful for handling call-by-reference arguments.
 */
public class MutableBool {
	/**
	 * Public field so a callee can hand a flag back.
	 */
	public boolean Value;

	public MutableBool(boolean val) {
		this.Value = val;
	}
}
