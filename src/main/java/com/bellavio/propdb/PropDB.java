package com.bellavio.propdb;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscIO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree of named nodes with string properties, kept in one text file.
 * <p>
 * The file has one line per node or property, indented with one tab per level: a node line is
 * "+" and the name, a property line is "." then key "=" value, and a property line belongs to the
 * node one level above it. Backslash, newline, carriage return and tab are written as \\ \n \r \t,
 * and "=" in a key as \=, so every string round-trips. Children keep their order and names may
 * repeat.
 */
public class PropDB
{
	private final File file;
	private Node root = new Node("");

	/**
	 * An empty tree that {@link #load()} reads and {@link #save()} writes to the given file.
	 */
	public PropDB(File file)
	{
		this.file = Misc.notNull(file);
	}

	public Node getRoot()
	{
		return root;
	}

	/**
	 * Replaces the tree with the file's content; a missing file gives an empty tree. On an error
	 * the tree stays as it was.
	 */
	public void load() throws IOException
	{
		final Node newRoot = new Node("");
		if(file.exists())
		{
			final List<Node> path = new ArrayList<>();
			path.add(newRoot);
			int lineNumber = 0;
			for(String line : MiscIO.readText(file).split("\n", -1))
			{
				lineNumber++;
				if(line.isEmpty()) continue;

				int depth = 0;
				while(depth < line.length() && line.charAt(depth) == '\t') depth++;
				if(depth >= path.size() || depth >= line.length())
					throw new IOException(file + ":" + lineNumber + ": not a PropDB line");
				final Node parent = path.get(depth);
				final String content = line.substring(depth + 1);

				switch(line.charAt(depth))
				{
					case '+':
						final Node child = parent.addSameName(unescape(content, lineNumber));
						path.subList(depth + 1, path.size()).clear();
						path.add(child);
						break;
					case '.':
						final int separator = findSeparator(content);
						if(separator < 0) throw new IOException(file + ":" + lineNumber + ": property without '='");
						parent.properties.put(unescape(content.substring(0, separator), lineNumber),
								unescape(content.substring(separator + 1), lineNumber));
						break;
					default:
						throw new IOException(file + ":" + lineNumber + ": not a PropDB line");
				}
			}
		}
		root = newRoot;
	}

	public void save() throws IOException
	{
		final StringBuilder sb = new StringBuilder();
		write(sb, root, 0);
		MiscIO.writeText(file, sb.toString());
	}

	private static void write(StringBuilder sb, Node node, int depth)
	{
		for(Map.Entry<String, String> property : node.properties.entrySet())
		{
			sb.append("\t".repeat(depth)).append('.').append(escape(property.getKey()).replace("=", "\\="))
					.append('=').append(escape(property.getValue())).append('\n');
		}
		for(Node child : node.children)
		{
			sb.append("\t".repeat(depth)).append('+').append(escape(child.name)).append('\n');
			write(sb, child, depth + 1);
		}
	}

	private static String escape(String s)
	{
		return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	/**
	 * The index of the first "=" that is not escaped, or -1.
	 */
	private static int findSeparator(String s)
	{
		for(int i = 0; i < s.length(); i++)
		{
			if(s.charAt(i) == '\\') i++;
			else if(s.charAt(i) == '=') return i;
		}
		return -1;
	}

	private String unescape(String s, int lineNumber) throws IOException
	{
		final StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if(c == '\\')
			{
				if(++i >= s.length()) throw new IOException(file + ":" + lineNumber + ": '\\' at the end of the line");
				switch(s.charAt(i))
				{
					case '\\': c = '\\'; break;
					case 'n': c = '\n'; break;
					case 'r': c = '\r'; break;
					case 't': c = '\t'; break;
					case '=': c = '='; break;
					default: throw new IOException(file + ":" + lineNumber + ": unknown escape '\\" + s.charAt(i) + "'");
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * A named node: its children in order, and its properties. Names of children may repeat.
	 */
	public static class Node implements Iterable<Node>
	{
		private final String name;
		private final List<Node> children = new ArrayList<>();
		private final Map<String, String> properties = new LinkedHashMap<>();

		private Node(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		/**
		 * The children in order; the iterator's remove takes a child out.
		 */
		@Override
		public Iterator<Node> iterator()
		{
			return children.iterator();
		}

		/**
		 * The first child with this name, created at the end if there is none.
		 */
		public Node add(String name)
		{
			for(Node child : children)
			{
				if(child.name.equals(name)) return child;
			}
			return addSameName(name);
		}

		/**
		 * Always appends a new child, even if one with this name exists.
		 */
		public Node addSameName(String name)
		{
			final Node child = new Node(Misc.notNull(name));
			children.add(child);
			return child;
		}

		/**
		 * Reorders the children; children that compare equal keep their order.
		 */
		public void sort(Comparator<Node> comparator)
		{
			children.sort(comparator);
		}

		public String get(String key, String defaultValue)
		{
			final String value = properties.get(key);
			return value == null ? defaultValue : value;
		}

		public int get(String key, int defaultValue)
		{
			return Misc.getAsInt(properties.get(key), defaultValue);
		}

		public long get(String key, long defaultValue)
		{
			return Misc.getAsLong(properties.get(key), defaultValue);
		}

		public boolean get(String key, boolean defaultValue)
		{
			final String value = properties.get(key);
			if("true".equals(value)) return true;
			if("false".equals(value)) return false;
			return defaultValue;
		}

		public void set(String key, String value)
		{
			properties.put(key, value);
		}

		public void set(String key, int value)
		{
			properties.put(key, Integer.toString(value));
		}

		public void set(String key, long value)
		{
			properties.put(key, Long.toString(value));
		}

		public void set(String key, boolean value)
		{
			properties.put(key, Boolean.toString(value));
		}
	}
}
