package com.bellavio.iogame.assets;

import com.bellavio.helpers.MiscImg;

import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Loads images from resources below a base path and prepares them for fast drawing.
 * Loaders made by {@link #getSubPath(String)} share this loader's {@link #ImagePreparer}.
 */
public class ImageLoader {
	/** Turns loaded images into images compatible with the screen. */
	public static class Preparer {
		/** The {@link Transparency} of prepared images. */
		public int TransparencyType = Transparency.TRANSLUCENT;

		public BufferedImage prepare(Image image) {
			return MiscImg.prepareImage(image, TransparencyType);
		}

		/** Creates an empty image of that size. */
		public BufferedImage create(int width, int height) {
			return MiscImg.createImage(width, height, TransparencyType);
		}
	}

	public final Preparer ImagePreparer;
	private final String basePath;

	public ImageLoader(String basePath) {
		this(basePath, new Preparer());
	}

	private ImageLoader(String basePath, Preparer preparer) {
		this.basePath = basePath;
		this.ImagePreparer = preparer;
	}

	/** A loader for the folder below this one's base path, e.g. "objs/". */
	public ImageLoader getSubPath(String subPath) {
		return new ImageLoader(basePath + subPath, ImagePreparer);
	}

	public BufferedImage load(String name) throws IOException {
		return ImagePreparer.prepare(MiscImg.loadImage(basePath + name));
	}

	/**
	 * Cuts the sheet into cols × rows images, row by row from the top left: index y * cols + x.
	 */
	public BufferedImage[] load1DLeaky(String name, int cols, int rows) throws IOException {
		BufferedImage[] images = MiscImg.loadImages(basePath + name, cols, rows);
		for (int i = 0; i < images.length; i++) { images[i] = ImagePreparer.prepare(images[i]); }
		return images;
	}

	/** Cuts the sheet into cols × rows images, indexed [col][row]. */
	public BufferedImage[][] load2DLeaky(String name, int cols, int rows) throws IOException {
		BufferedImage[] images = load1DLeaky(name, cols, rows);
		BufferedImage[][] result = new BufferedImage[cols][rows];
		for (int i = 0; i < images.length; i++) { result[i % cols][i / cols] = images[i]; }
		return result;
	}
}
