/*
 * Cuts sheet.png into cells with ImageLoader and identifies each cell by the red channel of its
 * pixel at (1, 1). load1DLeaky orders the cells row by row, and load2DLeaky indexes them as
 * [column][row]. Loading through a subpath that does not exist fails with an IOException.
 */
package com.bellavio.iogame.assets;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImageLoaderTest {

	/** sheet.png: 3 columns × 2 rows of 2×2 cells, red 10, 20, 30 in the top row, 40, 50, 60 below */
	private static int red(BufferedImage image) {
		assertEquals(2, image.getWidth());
		assertEquals(2, image.getHeight());
		// Shifting by 16 and masking with 0xff picks the red byte out of the ARGB int.
		return (image.getRGB(1, 1) >> 16) & 0xff;
	}

	@Test
	void cutsASheetRowByRowAndAsColumnsOfRows() throws Exception {
		ImageLoader loader = new ImageLoader("/");
		BufferedImage[] cells = loader.load1DLeaky("sheet.png", 3, 2);
		assertEquals(6, cells.length);
		// Cell i has red 10 * (i + 1); for example, i = 3 is the first cell of the bottom row,
		// with red 40.
		for (int i = 0; i < 6; i++)
			assertEquals(10 * (i + 1), red(cells[i]));

		BufferedImage[][] grid = loader.load2DLeaky("sheet.png", 3, 2);
		assertEquals(3, grid.length);
		// grid[1][0] is column 1 of the top row, red 20; grid[2][1] is the last column of the
		// bottom row, red 60.
		assertEquals(20, red(grid[1][0]));
		assertEquals(60, red(grid[2][1]));
		assertThrows(java.io.IOException.class, () -> loader.getSubPath("missing/").load("sheet.png"));
	}
}
