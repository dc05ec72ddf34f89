package com.bellavio.helpers.awt;

import com.bellavio.helpers.MiscImg;

import java.awt.image.BufferedImage;

/**
 * A sheet cut into equal images, row by row from the top left.
 */
public class ImageCollection {
	public final BufferedImage[] Images;

	public ImageCollection(BufferedImage sheet, int cols, int rows) {
		Images = MiscImg.loadImages(sheet, cols, rows);
	}
}
