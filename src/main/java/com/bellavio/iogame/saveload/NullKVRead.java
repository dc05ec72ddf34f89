/*
 * Null-object reader with no data behind it: the tryGet lookups return null, getReadSub returns
 * the shared Instance so chained sub-reads never stop on null, and each value getter returns the
 * default it is given.
 */
package com.bellavio.iogame.saveload;

import java.util.Collection;

public final class NullKVRead implements IKVReadItem
{
	public final static NullKVRead Instance = new NullKVRead();
	
	private NullKVRead() { }

	@Override
	public IKVRead tryGetReadSub(String key) { return null; }

	@Override
	public IKVRead getReadSub(String key) { return Instance; }

	@Override
	public String tryGetString(String key) { return null; }

	@Override
	public Collection<IKVReadItem> tryGetArray(String key) { return null; }

	@Override
	public String getString(String defVal) { return defVal; }

	@Override
	public int getInt(int defVal) { return defVal; }

	@Override
	public double getDouble(double defVal) { return defVal; }

	@Override
	public boolean getBool(boolean defVal) { return defVal; }
}
