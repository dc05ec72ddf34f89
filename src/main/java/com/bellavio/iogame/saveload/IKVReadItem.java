package com.bellavio.iogame.saveload;

/**
 * One item of an array: a value of its own, read through the getters here, and keyed values like
 * any {@link IKVRead}. An item that does not hold a readable value gives defVal.
 */
public interface IKVReadItem extends IKVRead
{
	String getString(String defVal);

	int getInt(int defVal);

	double getDouble(double defVal);

	boolean getBool(boolean defVal);
}
