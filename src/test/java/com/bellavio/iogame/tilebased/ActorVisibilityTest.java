/*
 * Checks that an ActorVisibility on a 10 by 5 map, cleared to all visible, reports points past its
 * right and left edges as neither visible nor explored.
 */
package com.bellavio.iogame.tilebased;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Point;

import org.junit.jupiter.api.Test;

class ActorVisibilityTest
{
	@Test
	void pointsLeftOrRightOfTheMapAreUnknown()
	{
		ActorVisibility visibility = new ActorVisibility(new Dimension(10, 5));
		visibility.clear(ActorVisibility.ClearArg.AllVisible);

		// (9, 4) is the last cell of a 10 by 5 map, with x from 0 to 9 and y from 0 to 4, so it
		// counts as inside.
		assertTrue(visibility.isVisible(new Point(9, 4)));
		assertFalse(visibility.isVisible(new Point(12, 0)));
		assertFalse(visibility.isExplored(new Point(-1, 1)));
	}
}
