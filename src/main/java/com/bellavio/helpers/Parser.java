package com.bellavio.helpers;

/**
 * Base of simple text parsers: walks the input one character at a time with one character of
 * lookahead. The token methods skip whitespace first; malformed input throws FormatException.
 */
public abstract class Parser
{
	/**
	 * The whole text being parsed.
	 */
	protected final String input;
	/**
	 * Index of lookaheadChar in input; input.length() once the end is reached.
	 */
	protected int pos;
	/**
	 * The current, not yet consumed character; '\0' once the end is reached.
	 */
	protected char lookaheadChar;
	/**
	 * True once every character has been consumed.
	 */
	protected boolean endReached;

	/**
	 * Loads the first character into lookaheadChar. Empty input starts with endReached set.
	 */
	protected Parser(String input) throws FormatException
	{
		this.input = input;
		pos = -1;
		nextChar();
	}

	/**
	 * Consumes lookaheadChar and loads the following one. Returns false when this moves past the
	 * last character. Moving on once the end was already reached throws, so reading loops that do
	 * not check endReached cannot run forever.
	 */
	protected boolean nextChar() throws FormatException
	{
		if (endReached)
			throw new FormatException("Unexpected end of input");
		pos++;
		if (pos < input.length())
		{
			lookaheadChar = input.charAt(pos);
			return true;
		}
		pos = input.length();
		lookaheadChar = '\0';
		endReached = true;
		return false;
	}

	/**
	 * Skips whitespace. Returns true with a significant character in lookaheadChar, false at the
	 * end of input.
	 */
	protected boolean skipWhitespace() throws FormatException
	{
		if (endReached)
			return false;
		while (Character.isWhitespace(lookaheadChar))
		{
			if (!nextChar())
				return false;
		}
		return true;
	}

	/**
	 * Requires that only whitespace is left.
	 */
	protected void reqEnd() throws FormatException
	{
		if (skipWhitespace())
			throw new FormatException("Unexpected '" + lookaheadChar +
					"' at position " + pos + ", expected end of input");
	}

	/**
	 * Skips whitespace, then requires and consumes the given character.
	 */
	protected void reqToken(char token) throws FormatException
	{
		if (!skipWhitespace())
			throw new FormatException("Expected '" + token +
					"', but the input ended");
		reqNextChar(token);
	}

	/**
	 * Skips whitespace and tells whether the given character comes next, without consuming it.
	 */
	protected boolean askToken(char token) throws FormatException
	{
		return skipWhitespace() && lookaheadChar == token;
	}

	/**
	 * Skips whitespace and consumes the given character if it comes next.
	 */
	protected boolean tryToken(char token) throws FormatException
	{
		if (!askToken(token))
			return false;
		nextChar();
		return true;
	}

	/**
	 * Skips whitespace and consumes the given text if it comes next, e.g. "null".
	 */
	protected boolean tryTokens(String tokens) throws FormatException
	{
		if (!skipWhitespace() || !input.startsWith(tokens, pos))
			return false;
		if (tokens.isEmpty())
			return true;
		// Parks on the last character of the text so nextChar() moves past it.
		pos += tokens.length() - 1;
		nextChar();
		return true;
	}

	/**
	 * Requires lookaheadChar, with no whitespace skipped, to be the given character and consumes
	 * it.
	 */
	protected void reqNextChar(char expected) throws FormatException
	{
		if (endReached)
			throw new FormatException("Expected '" + expected +
					"', but the input ended");
		if (lookaheadChar != expected)
			throw new FormatException("Expected '" + expected + "' but found '" +
					lookaheadChar + "' at position " + pos);
		nextChar();
	}
}
