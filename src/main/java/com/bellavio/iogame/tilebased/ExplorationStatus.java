package com.bellavio.iogame.tilebased;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Defines the exploration state of a tile for an actor.
 */
public enum ExplorationStatus
{
	/**
	 * The tile is unexplored and has not been visible by the actor yet.
	 */
	UNKNOWN,

	/**
	 * The tile is currently out of sight and fog of war is active. The tile data is not visible but might have been explored by the actor previously.
	 */
	FOW,

	/**
	 * The tile is visible to the actor and the tile data is available.
	 */
	VISIBLE;



	/**
	 * Cached so that read and fromChar do not copy values() on every call.
	 */
	private static final ExplorationStatus[] Values = values();

	/**
	 * First digit of the ordinal: '0', '1', '2'. Because only one digit is kept, this holds for at
	 * most ten constants.
	 */
	public final char Char = Integer.toString(ordinal()).charAt(0);



	/**
	 * One unsigned byte holding the ordinal, so the order of the constants is the wire format.
	 */
	public static ExplorationStatus read(DataInputStream in) throws IOException
	{
		int ordinal = in.readUnsignedByte();
		if (ordinal >= Values.length)
			throw new IOException("Invalid value '" + ordinal  + "'");
		return Values[ordinal];
	}

	public void write(DataOutputStream out) throws IOException
	{
		out.write(this.ordinal());
	}

	/**
	 * Expects a digit character. parseUnsignedInt throws NumberFormatException for anything else.
	 */
	public static ExplorationStatus fromChar(char c)
	{
		return Values[Integer.parseUnsignedInt(Character.toString(c))];
	}
}
