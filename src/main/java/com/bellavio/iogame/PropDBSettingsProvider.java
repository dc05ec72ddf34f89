package com.bellavio.iogame;

import com.bellavio.helpers.Misc;
import com.bellavio.iogame.saveload.IKVRW;
import com.bellavio.iogame.saveload.IKVRead;
import com.bellavio.iogame.saveload.IKVReadItem;
import com.bellavio.iogame.saveload.NullKVRead;
import com.bellavio.propdb.PropDB;
import com.bellavio.propdb.PropDB.Node;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * Keeps the settings in the file settings.propdb in the game's folder: each value is a property
 * of the root node.
 */
public class PropDBSettingsProvider implements ISettingsProvider {
	private final PropDB db;
	
	public PropDBSettingsProvider(File gameFolder) {
		db = new PropDB(new File(gameFolder, "settings.propdb"));
	}
	
	@Override
	public synchronized void load(Consumer<IKVRead> read) throws IOException {
		db.load();
		read.accept(new NodeRead(db.getRoot()));
	}
	
	@Override
	public synchronized void save(Consumer<IKVRW> write) throws IOException {
		write.accept(new NodeWrite(db.getRoot()));
		db.save();
	}
	
	/** A node read as a store: its properties are the values, its children the sub-stores, and
	 * the children of a child are the items of an array, each holding its name as its value. */
	private static final class NodeRead implements IKVReadItem {
		private final Node node;
		
		NodeRead(Node node) { this.node = node; }
		
		@Override
		public IKVRead tryGetReadSub(String key) {
			for (Node child: node) {
				if (child.getName().equals(key)) return new NodeRead(child);
			}
			return null;
		}
		
		@Override
		public IKVRead getReadSub(String key) {
			IKVRead sub = tryGetReadSub(key);
			return sub == null ? NullKVRead.Instance : sub;
		}
		
		@Override
		public String tryGetString(String key) { return node.get(key, (String)null); }
		
		@Override
		public Collection<IKVReadItem> tryGetArray(String key) {
			for (Node child: node) {
				if (child.getName().equals(key)) {
					List<IKVReadItem> items = new ArrayList<>();
					for (Node item: child) { items.add(new NodeRead(item)); }
					return items;
				}
			}
			return null;
		}
		
		@Override
		public String getString(String defVal) { return node.getName(); }
		
		@Override
		public int getInt(int defVal) { return Misc.getAsInt(node.getName(), defVal); }
		
		@Override
		public double getDouble(double defVal) {
			try {
				return Double.parseDouble(node.getName());
			} catch (NumberFormatException e) {
				return defVal;
			}
		}
		
		@Override
		public boolean getBool(boolean defVal) {
			if (node.getName().equals("true")) return true;
			if (node.getName().equals("false")) return false;
			return defVal;
		}
	}
	
	/** Write mode: stores each value as a property of the node. */
	private static final class NodeWrite implements IKVRW {
		private final Node node;
		
		NodeWrite(Node node) { this.node = node; }
		
		@Override
		public boolean rwBool(String key, boolean value) {
			node.set(key, value);
			return value;
		}
		
		@Override
		public int rwInt(String key, int value) {
			node.set(key, value);
			return value;
		}
		
		@Override
		public long rwLong(String key, long value) {
			node.set(key, value);
			return value;
		}
		
		@Override
		public String rwString(String key, String value) {
			node.set(key, value);
			return value;
		}
		
		@Override
		public <E extends Enum<E>> E rwValueNotNull(String key, E value, E[] values) {
			node.set(key, value.name());
			return value;
		}
	}
}
