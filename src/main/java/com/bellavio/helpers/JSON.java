/*
 * Parses JSON text either into a tree of Node objects or, by reflection, into the public fields of
 * a model class, and writes objects back out as JSON text. Each deserialize call creates a parser
 * for its input. reqObjectWrapped puts every value into a field holder: a Mutable, or the JSON
 * field of a @Wrap type. reqObject then picks the handling by the target type, recursing for
 * nested objects, arrays and maps. lastBool and lastString carry results from the try methods to
 * their callers. Serialization runs separately through JSONSerializer, which walks public fields
 * and arrays into a StringBuilder.
 */
package com.bellavio.helpers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Simple JSON deserializer and serializer
 */
public final class JSON extends Parser
{

	/**
	 * Kind of value a Node holds; UNKNOWN is what setNull assigns for a JSON null.
	 */
	public static enum NodeType
	{
		UNKNOWN,
		ARRAY,
		OBJECT,
		BOOL,
		STRING,
		NUMBER_LONG,
		NUMBER_DOUBLE
	}

	private JSON(String input) throws FormatException
	{
		super(input);
	}

	public static final Class<Node> ClassNode = Node.class;
	/**
	 * Reflective handle on Mutable.Value, used as the target field when a value has no field of
	 * its own, such as the root, a map value or an array element.
	 */
	private static final Field WrapValueField;

	/**
	 * Resolved once at class load; if the field cannot be found, class initialization fails with a
	 * WrapException.
	 */
	static
	{
		try
		{
			WrapValueField = Mutable.class.getField("Value");
		}
		catch (NoSuchFieldException | SecurityException e)
		{
			throw new WrapException(e);
		}
	}

	/**
	 * Names the value class of a Map field, since reqObject does not read the map's generic type;
	 * a Map field without this annotation is rejected.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface MapType
	{

		Class<?> value();
	}

	/**
	 * Marks a model class whose instance is created directly and whose public field named JSON
	 * receives the parsed value.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface Wrap
	{}

	/**
	 * When true, skipWhitespace also skips // comments through the end of their line.
	 */
	public boolean AllowComments = true;

	public static <T> T deserialize(String jsonString, Class<T> clazz)
			throws FormatException
	{
		return new JSON(jsonString).deserialize(clazz);
	}

	/**
	 * Converts data to a Node tree
	 */
	public static Node deserialize(String jsonString)
			throws FormatException
	{
		return new JSON(jsonString).deserialize(ClassNode);
	}

	/**
	 * Parses one value of the given type, then calls reqEnd. IllegalArgumentException, for example
	 * from a field set with a mismatched value, is reported as "Data error", and reflection
	 * failures are reported as "Model error".
	 */
	private <T> T deserialize(Class<T> type) throws FormatException
	{
		try
		{
			var result = reqObjectWrapped(type);
			reqEnd();
			return result;
		}
		catch (IllegalArgumentException e)
		{
			throw new FormatException("Data error", e);
		}
		catch (IllegalAccessException | ExceptionInInitializerError
				| InstantiationException | InvocationTargetException
				| NoSuchMethodException e)
		{
			throw new FormatException("Model error", e);
		}
	}

	private <T> T reqObjectWrapped(Class<T> type)
			throws FormatException, IllegalAccessException,
			InstantiationException, InvocationTargetException,
			NoSuchMethodException
	{
		if (type.isAnnotationPresent(Wrap.class))
		{
			var wrap = type.getDeclaredConstructor().newInstance();
			try
			{
				var field = type.getField("JSON");
				reqObject(field.getType(), field, wrap);
				return wrap;
			}
			catch (NoSuchFieldException e)
			{
				throw new FormatException("Invalid model, JSON field not found",
						e);
			}
		}

		var wrap = new Mutable<T>(null);
		reqObject(type, WrapValueField, wrap);
		return wrap.Value;
	}

	/**
	 * Reads one value and stores it into field on parent, choosing the branch by type in a fixed
	 * order: Node, then null (accepted for any non-primitive type), primitive boolean, String,
	 * Map, arrays, numbers, and finally any other class as an object with public fields.
	 */
	private <T, V> void reqObject(Class<T> type, Field field, Object parent)
			throws FormatException, IllegalAccessException,
			InstantiationException, InvocationTargetException,
			NoSuchMethodException
	{
		if (type == ClassNode)
		{
			var node = new Node();
			reqNode(node);
			field.set(parent, node);
		}
		else if (tryNull())
		{
			if (type.isPrimitive())
				throw new FormatException(
						"Primitives cannot have null values ('" +
								field.getName() + "')");
			field.set(parent, null);
		}
		else if (type == boolean.class)
		{
			if (!tryBool())
				throw new FormatException("Not a boolean value given for '" +
						field.getName() + "'");
			field.setBoolean(parent, lastBool);
		}
		else if (type == String.class)
		{
			if (!tryString())
				throw new FormatException("Not a string value given for '" +
						field.getName() + "'");
			field.set(parent, lastString);
			// Cleared so the string is not kept after it has been stored.
			lastString = null;
		}
		else if (type == Map.class)
		{
			reqToken('{');
			var mapTypeAnnotation = field.getAnnotation(MapType.class);
			if (mapTypeAnnotation == null)
				throw new FormatException(
						"A @MapType is missing for a Map<String, ?>");

			@SuppressWarnings("unchecked")
			Class<V> mapType = (Class<V>)mapTypeAnnotation.value();
			Map<String, V> map = new HashMap<>();
			// Entries are read until a '}' is seen or an entry is not followed by a comma, and the
			// closing reqToken then requires the '}'. For example, {"a":1,"b":2} reads a, a comma,
			// b, finds no comma, then consumes '}'.
			while (!askToken('}'))
			{
				var fieldName = reqString();
				reqToken(':');

				// putIfAbsent rejects a repeated key instead of overwriting the first value.
				if (map.putIfAbsent(fieldName, reqObjectWrapped(mapType)) != null)
					throw new FormatException("'" + fieldName +
							"' is present twice");

				if (!tryToken(','))
					break;
			}
			reqToken('}');
			field.set(parent, map);
		}
		else if (type.isArray())
		{
			reqToken('[');
			// int[] is built from a list of Integer converted by Misc.toIntArray, since the
			// generic reqObjectArray path creates its array through a reference-typed cast.
			if (type == int[].class)
			{
				List<Integer> list = new LinkedList<>();
				while (!askToken(']'))
				{
					var str = reqNumberString();
					var result = Misc.tryGetAsInt(str);
					if (result == null)
						throw new FormatException("'" + str +
								"' is an invalid value for array '" +
								field.getName() + "'");
					list.add(result);
					if (!tryToken(','))
						break;
				}
				field.set(parent, Misc.toIntArray(list));
			}
			else
			{
				@SuppressWarnings("unchecked")
				Class<T> elementType = (Class<T>)type.getComponentType();
				reqObjectArray(elementType, field, parent);
			}
			reqToken(']');
		}
		else if (type.isPrimitive() || Number.class.isAssignableFrom(type))
		{
			var numberString = reqNumberString();

			if (type == int.class || type == Integer.class)
			{
				var result = Misc.tryGetAsInt(numberString);
				if (result == null)
					throw new FormatException("'" + numberString + "' is an "
							+ "invalid value for '" + field.getName() + "'");

				// setInt is used for a primitive field, and set with the boxed value for an
				// Integer field.
				if (type == int.class)
					field.setInt(parent, result);
				else
					field.set(parent, result);
			}
			else if (type == float.class || type == Float.class)
			{
				var result = Misc.tryGetAsFloat(numberString);
				if (result == null)
					throw new FormatException("'" + numberString + "' is an "
							+ "invalid value for '" + field.getName() + "'");

				if (type == float.class)
					field.setFloat(parent, result);
				else
					field.set(parent, result);
			}
			else
				throw new FormatException("Cannot parse that yet ('" +
						field.getName() + "')");
		}
		else
		{
			// The instance is created through its no-argument constructor and stored in the parent
			// before its members are read.
			reqToken('{');
			var complex = type.getDeclaredConstructor().newInstance();
			field.set(parent, complex);

			// getFields returns only public fields, including inherited ones; a JSON key naming
			// any other field fails as unknown.
			Map<String, Field> fields = MiscLINQ.toMap(Arrays
					.stream(type.getFields()), x -> x.getName());
			while (!askToken('}'))
			{
				var fieldName = reqString();
				reqToken(':');
				// field is reused for the current member, because the parent's field has already
				// been set.
				field = fields.get(fieldName);
				if (field == null)
					throw new FormatException("Unknown field '" + fieldName +
							"' in " + type.getName());

				// Members absent from the input keep whatever the constructor left in them.
				reqObject(field.getType(), field, complex);
				if (!tryToken(','))
					break;
			}
			reqToken('}');
		}
	}

	private boolean tryNull() throws FormatException
	{
		if (tryTokens("null"))
			return true;
		return false;
	}

	private boolean lastBool;

	private boolean tryBool() throws FormatException
	{
		if (tryTokens("true"))
		{
			lastBool = true;
			return true;
		}
		else if (tryTokens("false"))
		{
			lastBool = false;
			return true;
		}
		return false;
	}

	/**
	 * Fills node from the next value, trying null, true/false, string, array and object in turn;
	 * anything else is read as a number.
	 */
	private void reqNode(Node node) throws FormatException
	{
		if (tryNull())
			node.setNull();
		else if (tryBool())
			node.set(lastBool);
		else if (tryString())
		{
			node.set(lastString);
			lastString = null;
		}
		else if (tryToken('['))
		{
			node.setArray();
			while (!askToken(']'))
			{
				var sub = new Node();
				node.addElement(sub);
				reqNode(sub);
				if (!tryToken(','))
					break;
			}
			reqToken(']');
		}
		else if (tryToken('{'))
		{
			node.setObject();
			
			while (!askToken('}'))
			{
				// The key becomes the child's Name. addField throws IllegalArgumentException on a
				// repeated key, which deserialize reports as "Data error".
				var sub = new Node(reqString());
				node.addField(sub);
				reqToken(':');
				reqNode(sub);
				if (!tryToken(','))
					break;
			}
			reqToken('}');
		}
		else
		{
			// Long is tried first so integers keep exact values. Text such as 1.5 or 1e3 fails
			// Long.parseLong and is read as a double: "42" becomes NUMBER_LONG 42 and "1.5"
			// becomes NUMBER_DOUBLE 1.5.
			var numberString = reqNumberString();
			try
			{
				long value = Long.parseLong(numberString);
				node.set(value);
			}
			catch (NumberFormatException e)
			{
				try
				{
					double value = Double.parseDouble(numberString);
					node.set(value);
				}
				catch (NumberFormatException ex)
				{
					throw new FormatException("Could not parse '" +
							numberString + "'", ex);
				}
			}
		}
	}

	private String lastString;

	/**
	 * Only proceeds on an opening quote; the string is left in lastString, and the caller clears
	 * it after use.
	 */
	private boolean tryString() throws FormatException
	{
		if (askToken('"'))
		{
			lastString = reqString();
			return true;
		}
		return false;
	}

	/**
	 * Leading whitespace and comments are skipped first; trim removes whitespace between the
	 * number and its delimiter.
	 */
	private String reqNumberString() throws FormatException
	{
		skipWhitespace();
		return reqString_number().trim();
	}

	private String reqString() throws FormatException
	{
		reqToken('"');
		var value = readString();
		reqNextChar('"');
		return value;
	}

	/**
	 * A number has no end marker of its own, so its text runs to the nearest ',', ']' or '}' after
	 * pos, or to the end of the input. Missing delimiters become Integer.MAX_VALUE so Math.min
	 * ignores them. For example, with remaining text "12 ]", nearestIndex points at ']' and
	 * numberString is "12 ".
	 */
	private String reqString_number() throws FormatException
	{
		var idxComma = input.indexOf(',', pos);
		var idxArrayBracket = input.indexOf(']', pos);
		var idxObjBracket = input.indexOf('}', pos);

		if (idxComma == -1)
			idxComma = Integer.MAX_VALUE;
		if (idxArrayBracket == -1)
			idxArrayBracket = Integer.MAX_VALUE;
		if (idxObjBracket == -1)
			idxObjBracket = Integer.MAX_VALUE;

		var nearestIndex = Math.min(idxComma, Math.min(idxArrayBracket,
				idxObjBracket));

		final String numberString;
		final int lastIndex;

		if (nearestIndex == Integer.MAX_VALUE)
		{
			numberString = input.substring(pos);
			lastIndex = input.length() - 1;
		}
		else
		{
			numberString = input.substring(pos, nearestIndex);
			lastIndex = nearestIndex - 1;
		}

		// pos is placed on the number's last character before nextChar is called, leaving the
		// delimiter for the caller's token checks.
		pos = lastIndex;
		nextChar();

		return numberString;
	}

	/**
	 * Collects characters up to an unescaped quote, which is left for reqString's reqNextChar. The
	 * escapes \", \\, \n, \r and \t are decoded; any other escaped character throws.
	 */
	private String readString() throws FormatException
	{
		StringBuilder sb = new StringBuilder();
		boolean escaped = false;
		while (true)
		{
			switch (lookaheadChar)
			{
			case '\"':
				if (escaped)
					sb.append(lookaheadChar);
				else
					return sb.toString();
				escaped = false;
				break;

			case '\\':
				if (escaped)
				{
					sb.append('\\');
					escaped = false;
				}
				else
					escaped = true;
				break;

			case 'n':
				if (escaped)
					sb.append('\n');
				else
					sb.append(lookaheadChar);
				escaped = false;
				break;

			case 'r':
				if (escaped)
					sb.append('\r');
				else
					sb.append(lookaheadChar);
				escaped = false;
				break;

			case 't':
				if (escaped)
					sb.append('\t');
				else
					sb.append(lookaheadChar);
				escaped = false;
				break;

			default:
				if (escaped)
					throw new FormatException(
							"Unknown escape sequence '\\" + lookaheadChar +
									"'");
				else
					sb.append(lookaheadChar);
				escaped = false;
				break;
			}
			nextChar();
		}
	}

	/**
	 * Advances past whitespace and, when AllowComments is set, past // comments. Returns true with
	 * lookaheadChar on the first other character, and false when the input ends first.
	 */
	@Override
	protected boolean skipWhitespace() throws FormatException
	{
		if (endReached)
			return false;

		boolean isComment = false;
		do
		{
			// Inside a comment every character is skipped. The ending newline is skipped too,
			// because skip is computed before isComment is cleared.
			boolean skip = isComment || Character.isWhitespace(lookaheadChar);

			if (isComment)
			{
				if (lookaheadChar == '\n')
					isComment = false;
			}
			else if (AllowComments)
			{
				if (lookaheadChar == '/' && input.startsWith("//", pos))
				{
					isComment = true;
					skip = true;
				}
			}

			if (!skip)
				return true;
		} while (nextChar());
		return false;
	}

	private <T> void reqObjectArray(Class<T> type, Field field, Object parent)
			throws FormatException, IllegalAccessException,
			InstantiationException, InvocationTargetException,
			NoSuchMethodException
	{
		List<T> list = new LinkedList<>();
		while (!askToken(']'))
		{
			list.add(reqObjectWrapped(type));
			if (!tryToken(','))
				break;
		}
		@SuppressWarnings("unchecked")
		T[] resultArray = (T[])Array.newInstance(type, list.size());
		field.set(parent, list.toArray(resultArray));
	}

	/**
	 * A parsed JSON value. Name is its key under a parent object and is null for the root and for
	 * array elements. type decides which of value, elements or fields is in use.
	 */
	public class Node implements Iterable<Node>
	{
		public final String Name;

		private Node()
		{
			Name = null;
		}

		Node(String name)
		{
			Name = name;
		}

		private NodeType type;
		private Object value;

		private List<Node> elements;
		private Map<String, Node> fields;

		public void setNull()
		{
			type = NodeType.UNKNOWN;
			value = null;
		}

		public void set(boolean boolVal)
		{
			type = NodeType.BOOL;
			value = Boolean.valueOf(boolVal);
		}

		public void set(String stringVal)
		{
			type = NodeType.STRING;
			value = stringVal;
		}

		public void set(long longVal)
		{
			type = NodeType.NUMBER_LONG;
			value = Long.valueOf(longVal);
		}

		public void set(double doubleVal)
		{
			type = NodeType.NUMBER_DOUBLE;
			value = Double.valueOf(doubleVal);
		}

		public void setArray()
		{
			type = NodeType.ARRAY;
			elements = new LinkedList<>();
			value = null;
		}

		public void setObject()
		{
			type = NodeType.OBJECT;
			fields = new HashMap<>();
			value = null;
		}

		public void addElement(Node node)
		{
			if (type != NodeType.ARRAY)
				throw new IllegalStateException(
						"Can only add elements to arrays");
			elements.add(node);
		}

		public void addField(Node node)
		{
			if (type != NodeType.OBJECT)
				throw new IllegalStateException(
						"Can only add fields to objects");
			// The first node for a key is kept; a second one with the same key throws, so keys
			// stay unique.
			if (fields.putIfAbsent(node.Name, node) != null)
				throw new IllegalArgumentException(
						"Node '" + node.Name + "' already exists");
		}

		/**
		 * Prints this node's name, type and value, then each child recursively with a deeper
		 * prefix. Array children are labeled with their index; object children appear in HashMap
		 * order.
		 */
		public void dump(String prefix)
		{
			System.out.print(prefix);
			System.out.print(Name);
			System.out.print("\t\t");
			System.out.print(type);
			System.out.print("\t\t");
			System.out.println(value);

			int i = 0;
			if (elements != null)
			{
				for (var sub : elements)
				{
					sub.dump(prefix + "  [" + i + "]\t");
					i++;
				}
			}
			if (fields != null)
			{
				for (var sub : fields.values())
				{
					sub.dump(prefix + "  ");
					i++;
				}
			}
		}

		public NodeType getType()
		{
			return type;
		}

		public Object getValue()
		{
			return value;
		}

		/**
		 * Objects yield their field nodes in HashMap order and arrays their elements in input
		 * order; scalar and null nodes throw.
		 */
		@Override
		public Iterator<Node> iterator()
		{
			if (type == NodeType.OBJECT)
				return fields.values().iterator();
			else if (type == NodeType.ARRAY)
				return elements.iterator();
			else
				throw new IllegalStateException(
						"Can only iterate over an object or array");
		}
	}

	/**
	 * Serialize an object to a string
	 */
	public static String serialize(Object obj, boolean pretty)
	{
		return new JSONSerializer(obj, pretty).serialize();
	}

	/**
	 * Writes one object graph into sb. left holds the current indentation, and newlineIfComplex
	 * asks the next object value to start on a new indented line when pretty is set.
	 */
	private static final class JSONSerializer
	{
		private final StringBuilder sb = new StringBuilder();
		private final Object root;
		private final boolean pretty;
		private String left = "";
		private boolean newlineIfComplex = false;

		private JSONSerializer(Object root, boolean pretty)
		{
			this.root = root;
			this.pretty = pretty;
		}

		private String serialize()
		{
			try
			{
				serialize(root);
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalArgumentException("Cannot serialize", e);
			}
			return sb.toString();
		}

		/**
		 * Numbers and booleans are written with toString, strings quoted and escaped, and arrays
		 * element by element. Maps are rejected, and anything else is written as an object of its
		 * public fields.
		 */
		private void serialize(Object obj) throws IllegalAccessException
		{
			if (obj == null)
				sb.append("null");
			else
			{
				Class<?> type = obj.getClass();
				if (Number.class.isAssignableFrom(type) ||
						type == boolean.class || type == Boolean.class)
					sb.append(obj.toString());
				else if (type.isArray())
					serializeArray(type, obj);
				else if (Map.class.isAssignableFrom(type))
					throw new IllegalStateException("Not implemented yet");
				else if (type == String.class)
				{
					sb.append('"');
					sb.append(sanitizeString((String)obj));
					sb.append('"');
				}
				else
				{
					if (pretty && newlineIfComplex)
					{
						sb.append('\n');
						sb.append(left);
						newlineIfComplex = false;
					}
					serializeObj(type, obj);
				}
			}
			// Reset after every value, so the request set in serializeArray affects only the
			// element written right after the comma.
			newlineIfComplex = false;
		}

		/**
		 * Backslashes are replaced first; replacing them later would double the backslashes just
		 * added for tab, return, newline and quote. For example, a"b becomes a\"b.
		 */
		private static String sanitizeString(String input)
		{
			return input.replace("\\", "\\\\")
					.replace("\t", "\\t")
					.replace("\r", "\\r")
					.replace("\n", "\\n")
					.replace("\"", "\\\"");
		}

		/**
		 * Every element after the first is preceded by a comma and sets newlineIfComplex, so in
		 * pretty mode each later object element starts on its own line.
		 */
		private void serializeArray(Class<?> type, Object array)
				throws IllegalAccessException
		{
			sb.append('[');

			int length = Array.getLength(array);
			for (int i = 0; i < length; i++)
			{
				if (i > 0)
				{
					sb.append(',');
					newlineIfComplex = true;
				}
				serialize(Array.get(array, i));
			}

			sb.append(']');
		}

		/**
		 * Writes each public field as "name": value, preceded in pretty mode by a newline and the
		 * indentation. left gains two spaces for the nested fields and is restored at the end.
		 */
		private void serializeObj(Class<?> type, Object obj)
				throws IllegalAccessException
		{
			sb.append('{');

			var oldLeft = left;
			if (pretty)
				left += "  ";

			boolean notFirst = false;
			for (var field : type.getFields())
			{
				if (notFirst)
					sb.append(',');
				notFirst = true;
				if (pretty)
				{
					sb.append('\n');
					sb.append(left);
				}
				sb.append('\"');
				sb.append(field.getName());
				sb.append("\":");
				if (pretty)
					sb.append(' ');
				serialize(field.get(obj));
			}
			sb.append('}');
			left = oldLeft;
		}
	}
}
