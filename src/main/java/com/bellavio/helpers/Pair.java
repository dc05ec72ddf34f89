package com.bellavio.helpers;

/**
 * Can be useful for saving two values.
 */
public class Pair<A,B> {
	/**
	 * Final fields fix the references, not the objects they point to.
	 */
	public final A V1;
	public final B V2;

	public Pair(A value1, B value2) {
		V1 = value1;
		V2 = value2;
	}
}
