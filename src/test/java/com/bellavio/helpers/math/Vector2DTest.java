/*
 * Checks that a vector holding -0.0 equals the same vector holding 0.0 and is found in a HashSet.
 * The lookup needs both equals and an equal hash, and Double.hashCode differs for the two zeros.
 */
package com.bellavio.helpers.math;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class Vector2DTest
{

    @Test
    void aVectorWithANegativeZeroIsFoundAsTheEqualVectorInAHashSet()
    {
        Vector2D vector = new Vector2D(0, 1);
        Vector2D negativeZero = new Vector2D(-0.0, 1);
        assertEquals(vector, negativeZero);
        assertTrue(new HashSet<>(List.of(vector)).contains(negativeZero));
    }
}
