package com.bellavio.iogame.saveload;

import com.bellavio.helpers.Misc;

import java.util.Collection;

/**
 * Values stored under string keys, with sub-stores and arrays under keys too.
 */
public interface IKVRead
{
	/**
	 * The sub-store under the key, or null if there is none.
	 */
	IKVRead tryGetReadSub(String key);

	/**
	 * The sub-store under the key; an empty one ({@link NullKVRead#Instance}) if there is none.
	 */
	IKVRead getReadSub(String key);

	/**
	 * The value under the key, or null if there is none.
	 */
	String tryGetString(String key);

	/**
	 * The items of the array under the key, in order, or null if there is none.
	 */
	Collection<IKVReadItem> tryGetArray(String key);

	default String getString(String key, String defVal)
	{
		final String value = tryGetString(key);
		return value == null ? defVal : value;
	}

	default int getInt(String key, int defVal)
	{
		return Misc.getAsInt(tryGetString(key), defVal);
	}

	default long getLong(String key, long defVal)
	{
		return Misc.getAsLong(tryGetString(key), defVal);
	}

	/**
	 * "true" or "false"; anything else gives defVal.
	 */
	default boolean getBool(String key, boolean defVal)
	{
		final String value = tryGetString(key);
		if("true".equals(value)) return true;
		if("false".equals(value)) return false;
		return defVal;
	}
}
