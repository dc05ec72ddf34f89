/*
 * Defines the eight grid directions, each with a unit step in x and y, and reads them from a
 * stream as one unsigned byte. The constants are ordered so that adding four to an ordinal gives
 * the opposite direction. Diagonals carry a cardinal index of -1, and each cardinal's index
 * matches its position in the cardinal array.
 */
package com.bellavio.iogame.tilebased.rect;

import com.bellavio.helpers.game.RandomIterator;

import java.awt.Point;
import java.io.DataInputStream;
import java.io.IOException;

public enum Direction {
    /**
     * Ordinal order matters: opposite() pairs LeftTop with RightBottom (0 and 4) and Right with
     * Left (3 and 7).
     */
    LeftTop(-1, -1, -1),
    Top(0, -1, 3),
    RightTop(1, -1, -1),
    Right(1, 0, 0),
    RightBottom(1, 1, -1),
    Bottom(0, 1, 1),
    LeftBottom(-1, 1, -1),
    Left(-1, 0, 2);

    public final int ToX;
    public final int ToY;
    public final int CardinalIndex;

    public static final Direction[] ValuesAll = Direction.values();
    public static final Direction[] ValuesCardinal = new Direction[]{Direction.Right, Direction.Bottom, Direction.Left, Direction.Top};
    /**
     * Each for-each loop over these iterables builds a new RandomIterator over the shared array.
     */
    public static final Iterable<Direction> RandomOrderAll = () -> new RandomIterator<>(ValuesAll);
    public static final Iterable<Direction> RandomOrderCardinal = () -> new RandomIterator<>(ValuesCardinal);

    Direction(int toX, int toY, int cardinalIndex) {
        ToX = toX;
        ToY = toY;
        CardinalIndex = cardinalIndex;
    }

    public Point move(Point p) {
        return new Point(p.x + ToX, p.y + ToY);
    }

    public Direction opposite() {
        // Example: Top has ordinal 1, (1 + 4) % 8 = 5, which is Bottom.
        return ValuesAll[(this.ordinal() + 4) % 8];
    }

    public static Direction read(DataInputStream in) throws IOException {
        // The byte is the enum ordinal, so a value from 8 to 255 is rejected.
        int index = in.readUnsignedByte();
        if (index >= ValuesAll.length)
            throw new IOException("Invalid value for direction (" + index + ")");
        return ValuesAll[index];
    }

    public static Direction readCardinal(DataInputStream in) throws IOException {
        // The byte indexes the cardinal array, not the ordinal, so 0 reads Right and 3 reads Top.
        int index = in.readUnsignedByte();
        if (index >= ValuesCardinal.length)
            throw new IOException("Invalid value for cardinal direction (" + index + ")");
        return ValuesCardinal[index];
    }
}
