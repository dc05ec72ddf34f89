package com.bellavio.iogame.saveload;

/**
 * Reads or writes values under string keys, with one call for both directions: in read mode each
 * method returns the stored value, or the given one if none is stored or it cannot be read; in
 * write mode it stores the given value and returns it.
 */
public interface IKVRW
{
	boolean rwBool(String key, boolean value);

	int rwInt(String key, int value);

	long rwLong(String key, long value);

	String rwString(String key, String value);

	/**
	 * Stored as the constant's name; in read mode a name that is none of values gives value.
	 */
	<E extends Enum<E>> E rwValueNotNull(String key, E value, E[] values);
}
