/*
 * Carries the changed tiles of one update and writes or reads them on a binary stream, with the
 * tile data handled by a caller-supplied writer or reader. The layout is a two-byte count, then
 * for each tile one byte each for X and Y, the tile data and one status byte. On reading, the
 * count is 0 to 65535 and each coordinate 0 to 255.
 */
package com.bellavio.iogame.tilebased;

import com.bellavio.helpers.ThrowingBiConsumer;
import com.bellavio.helpers.ThrowingFunction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class VisiblesDelta<T>
{
	public VisibleTile<T>[] DeltaTiles;



	public static <T> VisiblesDelta<T> deserialize(DataInputStream in, ThrowingFunction<DataInputStream, T, IOException> terrainReader) throws IOException
	{
		VisiblesDelta<T> delta = new VisiblesDelta<>();

		delta.DeltaTiles = new VisibleTile[in.readUnsignedShort()];

		for (int i = 0; i < delta.DeltaTiles.length; ++i)
			delta.DeltaTiles[i] = new VisibleTile<>(
				in.readUnsignedByte(),
				in.readUnsignedByte(),
				terrainReader.apply(in),
				ExplorationStatus.read(in));

		return delta;
	}

	public void serialize(DataOutputStream out, ThrowingBiConsumer<DataOutputStream, T, IOException> terrainWriter)
		throws IOException
	{
		out.writeShort(this.DeltaTiles.length);

		for (VisibleTile<T> tile : this.DeltaTiles)
		{
			out.write(tile.X);
			out.write(tile.Y);
			terrainWriter.accept(out, tile.Terrain);
			tile.Status.write(out);
		}
	}
}
