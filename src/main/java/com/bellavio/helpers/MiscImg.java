package com.bellavio.helpers;

import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Static image helpers. Several methods flush their source image, as each method notes; methods
 * named "Prepared" create images through a GraphicsConfiguration.
 */
public final class MiscImg {
	private MiscImg() {}


	/**
	 * Draws {@linkplain BufferedImage#TYPE_INT_ARGB TYPE_INT_ARGB} image containing
	 * the <b>base</b> and <b>over</b> images at <b>x=0 and y=0</b>.
	 */
	public static BufferedImage mergeImages(Image base, Image over) {
		// The result takes the size of base. Any part of over reaching beyond it is cut off, and
		// transparent pixels of over let base show through.
		BufferedImage img = new BufferedImage(base.getWidth(null), base.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.drawImage(base, 0, 0, null);
		g.drawImage(over, 0, 0, null);
		g.dispose();
		return img;
	}


	/**
	 * Creates a <b>new</b> colored copy of <b>src</b>.
	 * <br>(The <b>src</b> does not become colored.)
	 */
	public static BufferedImage createColoredCopy(BufferedImage src, Color color) {
		int w = src.getWidth();
		int h = src.getHeight();
		// Channels are kept as float so the products below stay fractional until the cast
		// truncates them.
		float red = color.getRed();
		float green = color.getGreen();
		float blue = color.getBlue();

		// Drawing src into a fresh ARGB image gives a known band layout whatever type src has, and
		// leaves src unmodified.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.drawImage(src, 0, 0, null);
		g.dispose();

		// A TYPE_INT_ARGB raster returns red, green, blue and alpha in that band order. Alpha in
		// buffer[3] is written back unchanged.
		int[] buffer = new int[4];
		WritableRaster wr = img.getRaster();
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				wr.getPixel(x, y, buffer);
				// Brightness as a 0..1 factor, since the channel sum is at most 3 * 255 = 765. A
				// pixel (100,50,0) gives about 0.196, so a color red of 200 becomes 39; white
				// yields the color itself, black stays black.
				float average = (buffer[0] + buffer[1] + buffer[2]) / 765f;
				buffer[0] = (int)(red * average);
				buffer[1] = (int)(green * average);
				buffer[2] = (int)(blue * average);
				wr.setPixel(x, y, buffer);
			}
		}
		return img;
	}


	/**
	 * Creates a <b>new</b> {@linkplain BufferedImage#TYPE_INT_ARGB TYPE_INT_ARGB}
	 * image with the <b>width</b> and <b>height</b> of the <b>src</b> parameter.
	 * <br>(See the <b>rotateImage(Image, BufferedImage, double)</b> overload for further details.)
	 */
	public static BufferedImage rotateImage(Image src, double rad) {
		// dest has the size of src, so the corners of a rotated src fall outside it and are
		// clipped.
		return rotateImage(src, new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_INT_ARGB), rad);
	}
	/**
	 * Rotates <b>src</b> on <b>dest</b> image with <b>rad</b> rotation in radian.
	 * <br>If <b>dest</b> was not prepared with {@linkplain MiscImg#resize4rotate(Image)},
	 * then the <b>src</b> will be clipped on <b>dest</b>.
	 */
	public static BufferedImage rotateImage(Image src, BufferedImage dest, double rad) {
		BufferedImage rotatedImage = dest;
		// Draws over whatever dest already holds; nothing is cleared first.
		Graphics2D g = (Graphics2D)rotatedImage.getGraphics();
		MiscAWT.setBestQuality(g);
		// Transforms apply to the drawing in reverse order: src is first centred on dest, then
		// turned about dest's centre. The negated angle makes a positive rad turn
		// counter-clockwise on screen, because y points down.
		g.rotate(-rad, dest.getWidth() * .5, dest.getHeight() * .5);
		// Centring offset, e.g. dest 141x141 and src 100x100 give (20.5, 20.5).
		g.translate((dest.getWidth() - src.getWidth(null)) * .5, (dest.getHeight() - src.getHeight(null)) * .5);
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return rotatedImage;
	}
	/**
	 * Creates a new square image whose width and height are the diagonal of <b>src</b>,
	 * with <b>src</b> drawn centered, leaving room for rotation.
	 */
	public static Image resize4rotate(Image src) {
		double oldwidth = src.getWidth(null);
		double oldheight = src.getHeight(null);
		// Both sides are the diagonal, so src fits at any angle. Example: 100x50 becomes 112x112
		// with src drawn at (6, 31).
		double width = Math.hypot(oldwidth, oldheight);
		double height = width;

		BufferedImage img = new BufferedImage((int)Math.round(width), (int)Math.round(height), BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.getGraphics();
		g.drawImage(src, (int)Math.round((width - oldwidth) * .5), (int)Math.round((height - oldheight) * .5), null);
		g.dispose();
		return img;
	}


	/**
	 * Creates a <b>new</b> {@linkplain BufferedImage#TYPE_INT_ARGB TYPE_INT_ARGB}
	 * image with the <b>width</b> and <b>height</b> of the <b>img</b> parameter
	 * and replaces the <b>oldRgb</b> parameter with the <b>newRgb</b> parameter
	 * within the <b>img</b> image.
	 */
	public static BufferedImage getReplacedColorInstance(Image img, int oldRgb, int newRgb) {
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		// Working on an ARGB copy means the passed img is never modified.
		BufferedImage img2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img2.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();

		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				// getRGB includes alpha in the top byte, so oldRgb must match it too: opaque red
				// is 0xFFFF0000, while 0x00FF0000 matches only fully transparent red.
				int rgb = img2.getRGB(x, y);
				if (rgb == oldRgb)
					img2.setRGB(x, y, newRgb);
			}
		}
		return img2;
	}


	/**
	 * Rotates <b>src</b> image around <b>center</b> with <b>step * 90</b> degree.
	 * <br>The <b>dest</b> image will be created using {@linkplain BufferedImage#TYPE_INT_ARGB TYPE_INT_ARGB}.
	 */
	public static BufferedImage rotate90DegreeSteps(Image src, int step) {
		return rotate90DegreeSteps((w,h) -> new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), src, step);
	}
	/**
	 * Rotates <b>src</b> image around <b>center</b> with <b>step * 90</b> degree.
	 * <br>The <b>dest</b> image will be created using the <b>creator</b>.
	 */
	public static <T extends BufferedImage> T rotate90DegreeSteps(ImageCreator<T> creator, Image src, int step) {
		int srcW = src.getWidth(null);
		int srcH = src.getHeight(null);

		// Odd steps are quarter turns, which swap width and height: 40x20 with step 1 gives a
		// 20x40 destination.
		int destW = Misc.even(step) ? srcW : srcH;
		int destH = Misc.even(step) ? srcH : srcW;
		T dest = creator.create(destW, destH);
		Graphics2D g = dest.createGraphics();

		// Read bottom-up: src's centre moves to the origin, is rotated by step * 90 degrees
		// (clockwise on screen), then moved to dest's centre. Negative steps turn the other way.
		g.translate(destW * .5, destH * .5);
		g.rotate(step * Math.PI * .5);
		g.translate(srcW * -.5, srcH * -.5);
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return dest;
	}
	/**
	 * Index i holds src turned by i quarter turns, each compatible with cfg and transparency. src
	 * itself is not flushed here.
	 */
	public static BufferedImage[] rotate90DegreeStepsPrepared(GraphicsConfiguration cfg, int transparency, Image src) {
		BufferedImage[] dest = new BufferedImage[4];
		for (int i = 0; i < dest.length; i++)
			dest[i] = rotate90DegreeSteps((w,h) -> cfg.createCompatibleImage(w, h, transparency), src, i);
		return dest;
	}
	public static BufferedImage[] rotate90DegreeStepsPrepared(GraphicsConfiguration cfg, int transparency, String resPath)
	    	throws IOException {
		BufferedImage src = loadImage(resPath);
		BufferedImage[] dst = rotate90DegreeStepsPrepared(cfg, transparency, src);
		// Only the four rotated copies are kept, so the loaded source is released.
		src.flush();
		return dst;
	}
	public static BufferedImage[] rotate90DegreeStepsPrepared(GraphicsConfiguration cfg, Image src) {
		return rotate90DegreeStepsPrepared(cfg, Transparency.TRANSLUCENT, src);
	}


	/**
	 * Load {@linkplain BufferedImage} from resource.
	 */
	public static BufferedImage loadImage(String path) throws IOException {
		// try-with-resources closes the resource stream even when decoding throws. As for files,
		// a format no installed reader accepts becomes an IOException instead of null.
		try (InputStream in = MiscIO.getResource(path)) {
			BufferedImage img = ImageIO.read(in);
			if (img == null)
				throw new IOException("Resource '" + path + "' could not be read");
			return img;
		}
	}
	/**
	 * Load {@linkplain BufferedImage} from file.
	 */
	public static BufferedImage loadImage(File file) throws IOException {
		// ImageIO.read returns null when no installed reader accepts the file; that becomes an
		// IOException so callers never receive null.
		BufferedImage img = ImageIO.read(file);
		if (img == null)
			throw new IOException("File '" + file.getPath() + "' could not be read");
		return img;
	}
	/**
	 * Loads an image from file asynchronously; the task's result holds
	 * either the image or the {@linkplain IOException}.
	 */
	public static Task<FailableResult<BufferedImage, IOException>> loadImageAsync(File file) {
		return Async.runAsyncWrap(() -> loadImage(file));
	}


	/**
	 * Load {@linkplain BufferedImage} array from resource.
	 */
	public static BufferedImage[] loadImages(String path, int cols, int rows) throws IOException {
		BufferedImage s = loadImage(path);
		BufferedImage[] imgs = loadImages(s, cols, rows);
		s.flush();
		return imgs;
	}
	/**
	 * Splits the <b>s</b> image into smaller images, converts it into
	 * {@linkplain BufferedImage#TYPE_INT_ARGB TYPE_INT_ARGB} and puts it
	 * into a one-dimensional array. First, the top row is loaded from the
	 * <b>left</b> to the <b>right</b>, then the next one.
	 */
	public static BufferedImage[] loadImages(Image s, int cols, int rows) {
		// cols and rows must be positive, or the divisions below throw ArithmeticException.
		// Integer division drops leftover edge pixels: 100 px over 3 columns gives 33 px tiles and
		// one unused column.
		BufferedImage[] imgs = new BufferedImage[cols * rows];
		int sx = s.getWidth(null) / cols;
		int sy = s.getHeight(null) / rows;

		for (int x = 0; x < cols; x++) {
			for (int y = 0; y < rows; y++) {
				BufferedImage i = new BufferedImage(sx, sy, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = i.createGraphics();
				// The source rectangle of tile (x, y) is copied onto the whole tile one-to-one,
				// with no scaling.
				g.drawImage(s, 0, 0, sx, sy, sx * x, sy * y, sx * x + sx, sy * y + sy, null);
				g.dispose();
				// Row-major index: with cols = 4, tile x=1, y=2 lands at 9.
				imgs[y * cols + x] = i;
			}
		}
		// The sheet is flushed here, also when a caller passed in its own image.
		s.flush();
		return imgs;
	}
	/**
	 * Like the {@linkplain MiscImg#loadImages(Image, int, int)} method,
	 * but it also rotates the images.
	 * <br>
	 * See {@linkplain MiscImg#rotate90DegreeSteps(Image, int)}
	 * for more documentation about image rotation.
	 */
	public static BufferedImage[][] splitAndRotate(String imgPath, int cols, int rows) throws IOException {
		BufferedImage img = loadImage(imgPath);
		BufferedImage[][] result = splitAndRotate(img, cols, rows);
		img.flush();
		return result;
	}
	/**
	 * Like the {@linkplain MiscImg#loadImages(Image, int, int)} method,
	 * but it also rotates the images.
	 * <br>
	 * See {@linkplain MiscImg#rotate90DegreeSteps(Image, int)}
	 * for more documentation about image rotation.
	 */
	public static BufferedImage[][] splitAndRotate(Image img, int cols, int rows) {
		// A null image gives null; non-positive counts give an empty array instead of reaching the
		// divisions in loadImages.
		if (img == null || cols <= 0 || rows <= 0)
			return img == null ? null : new BufferedImage[0][0];

		//Splits the image into its pieces.
		BufferedImage[] splitted = loadImages(img, cols, rows);
		int iC = splitted.length;
		// result[i] is piece i in loadImages order; result[i][step] is that piece turned by step
		// quarter turns.
		BufferedImage[][] result = new BufferedImage[iC][4];
		for (int i = 0; i < iC; i++) {
			for (int step = 0; step < 4; step++)
				//Creates a copy of the piece rotated by the current step.
				result[i][step] = rotate90DegreeSteps(splitted[i], step);
			// Only the rotated copies are kept, so each split piece is released.
			splitted[i].flush();
		}
		return result;
	}
	/**
	 * Splits the image and returns a 2D array with the dimensions
	 * <b>width</b> and <b>height</b>.
	 */
	public static BufferedImage[][] loadImages2(String imgPath, int w, int h) throws IOException {
		BufferedImage s = loadImage(imgPath);
		BufferedImage[][] imgs = loadImages2(s, w, h);
		s.flush();
		return imgs;
	}
	/**
	 * Splits the image and returns a 2D array with the dimensions
	 * <b>width</b> and <b>height</b>.
	 */
	public static BufferedImage[][] loadImages2(Image img, int w, int h) {
		// w and h are passed as columns and rows, so imgs2 is indexed [column][row].
		BufferedImage[] imgs = loadImages(img, w, h);
		BufferedImage[][] imgs2 = new BufferedImage[w][h];

		for (int i = 0; i < imgs.length; i++)
			imgs2[i % w][i / w] = imgs[i];
		return imgs2;
	}
	

	/**
	 * Load {@linkplain BufferedImage} from resource ({@linkplain Transparency#TRANSLUCENT}).
	 */
	public static BufferedImage loadImagePrepared(String resourcePath) throws IOException {
		return loadImagePrepared(resourcePath, Transparency.TRANSLUCENT);
	}
	/**
	 * Load {@linkplain BufferedImage} from resource.
	 */
	public static BufferedImage loadImagePrepared(String resourcePath, int transparency) throws IOException {
		return prepareImage(loadImage(resourcePath), transparency);
	}
	/**
	 * Load {@linkplain BufferedImage} from file ({@linkplain Transparency#TRANSLUCENT}).
	 */
	public static BufferedImage loadImagePrepared(File file) throws IOException {
		return loadImagePrepared(file, Transparency.TRANSLUCENT);
	}
	/**
	 * Load {@linkplain BufferedImage} from file.
	 */
	public static BufferedImage loadImagePrepared(File file, int transparency) throws IOException {
		return prepareImage(loadImage(file), transparency);
	}


	/**
	 * Draws the source {@linkplain Image} into a {@linkplain BufferedImage} using the graphics
	 * configuration of {@linkplain MiscAWT#getGraphicsConfiguration()}
	 * and returns the buffered image.
	 */
	public static BufferedImage prepareImage(Image source, int transparency) {
		return prepareImage(MiscAWT.getGraphicsConfiguration(), source, transparency);
	}
	/**
	 * Draws the source {@linkplain Image} into a {@linkplain BufferedImage} using the graphics
	 * configuration of {@linkplain MiscAWT#getGraphicsConfiguration()}
	 * and returns the buffered image.<br>The transparency value is set to {@linkplain Transparency#TRANSLUCENT}.
	 */
	public static BufferedImage prepareImage(Image source) {
		return prepareImage(source, Transparency.TRANSLUCENT);
	}
	/**
	 * Draws the source {@linkplain Image} into a {@linkplain BufferedImage} compatible with the
	 * given graphics configuration, flushes the source and returns the buffered image.
	 */
	public static BufferedImage prepareImage(GraphicsConfiguration config, Image source, int transparency) {
		// The copy matches the configuration's data layout. The source is flushed afterwards, so
		// callers should keep only the returned image.
		BufferedImage b = config.createCompatibleImage(source.getWidth(null), source.getHeight(null), transparency);
		Graphics2D g = b.createGraphics();
		g.drawImage(source, 0, 0, null);
		g.dispose();
		source.flush();
		return b;
	}
	/**
	 * Prepares all images of the {@linkplain BufferedImage} array using the graphics configuration
	 * of {@linkplain MiscAWT#getGraphicsConfiguration()} and returns the
	 * buffered images.
	 */
	public static BufferedImage[] prepareImages(BufferedImage[] source, int transparency) {
		return prepareImages(MiscAWT.getGraphicsConfiguration(), source, transparency);
	}
	/**
	 * Prepares all images of the {@linkplain BufferedImage} array in place using the given
	 * graphics configuration and returns the array.
	 */
	public static BufferedImage[] prepareImages(GraphicsConfiguration config, BufferedImage[] source, int transparency) {
		for (int i = 0; i < source.length; i++)
			source[i] = prepareImage(config, source[i], transparency);
		return source;
	}
	/**
	 * Prepares all images of the {@linkplain BufferedImage} 2D-array in place using the given
	 * graphics configuration and returns the array.
	 */
	public static BufferedImage[][] prepareImages(GraphicsConfiguration config, BufferedImage[][] source, int transparency) {
		for (int i = 0; i < source.length; i++)
			source[i] = prepareImages(config, source[i], transparency);
		return source;
	}


	/**
	 * Creates a screenshot of a component.
	 * @param c The component to make a screenshot of.
	 * @param directory The output directory.
	 * @return If the PNG file was written.
	 */
	public static boolean makeScreenshot(Component c, File directory) {
		// The current time in milliseconds is the file name, so two shots in the same millisecond
		// share one file.
		return makeScreenshot(c, directory, String.valueOf(System.currentTimeMillis()));
	}
	/**
	 * Creates a screenshot of a component.
	 * @param c The component to make a screenshot of.
	 * @param directory The output directory.
	 * @param filename The filename to use.
	 * @return If the PNG file was written.
	 */
	public static boolean makeScreenshot(Component c, File directory, String filename) {
		// c must have a nonzero size for the BufferedImage constructor. TYPE_INT_RGB has no alpha,
		// so transparent areas of c come out black.
		final BufferedImage ssImg = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = ssImg.createGraphics();
		c.paint(g);
		g.dispose();

		try {
			MiscIO.mkdirs(directory);
			// ImageIO.write returns false when no PNG writer is found, and that becomes the
			// result.
			return ImageIO.write(ssImg, "png", new File(directory, filename + ".png"));
		}
		catch (IOException ex) {
			Log.print("Screenshot could not be written: " + Misc.printException(ex), Log.LOG_ERROR);
			return false;
		}
		finally {
			// Runs on every path, after the write or after the logged failure.
			ssImg.flush();
		}
	}


	/**
	 * Creates a {@linkplain Transparency#TRANSLUCENT} compatible image using
	 * {@linkplain MiscAWT#getGraphicsConfiguration()}.
	 *
	 * @param width
	 * @param height
	 */
	public static BufferedImage createImage(int width, int height) {
		return createImage(width, height, Transparency.TRANSLUCENT);
	}
	/**
	 * Creates a compatible image using
	 * {@linkplain MiscAWT#getGraphicsConfiguration()}.
	 *
	 * @param width
	 * @param height
	 * @param transparency
	 */
	public static BufferedImage createImage(int width, int height, int transparency) {
		return MiscAWT.getGraphicsConfiguration().createCompatibleImage(width, height, transparency);
	}


	/**
	 * Calls {@linkplain BufferedImage#flush()} on all elements in the array and sets them to <b>null</b>.
	 */
	public static void flush(BufferedImage[] images) {
		// Every element must be non-null. Entries are cleared so the array keeps no reference to
		// the flushed images.
		for (int i = 0; i < images.length; i++) {
			images[i].flush();
			images[i] = null;
		}
	}

	/**
	 * Creates a new {@linkplain BufferedImage#TYPE_INT_ARGB TYPE_INT_ARGB}
	 * instance of the <b>newW</b> and <b>newH</b> parameter.<br>
	 * The <b>img</b> image will be <b>flushed</b>.
	 */
	public static BufferedImage resize(BufferedImage img, int newW, int newH) {
		return resize(img, newW, newH, BufferedImage.TYPE_INT_ARGB);
	}
	/**
	 * Creates a new instance of the <b>newW</b> and <b>newH</b> parameter using
	 * the <b>colorModel</b> parameter as the {@linkplain BufferedImage#getType() image's type}.<br>
	 * The <b>img</b> image will be <b>flushed</b>.
	 */
	public static BufferedImage resize(BufferedImage img, int newW, int newH, int colorModel) {
		BufferedImage copy = resizeCopy(img, newW, newH, colorModel);
		img.flush();
		return copy;
	}
	/**
	 * Resizes the image keeping its ratio (width / height). Depending on <b>takeLargerSize</b>,
	 * either the width or the height of the result matches the given bound and the other side
	 * is derived from the ratio.
	 *
	 * @param img The image to resize. (Will be flushed!)
	 * @param newW The width bound.
	 * @param newH The height bound.
	 * @param colorModel The image type the new image will use. (TYPE_*)
	 * @param takeLargerSize If the result should cover the bounds instead of fitting into them.
	 *
	 * @return the sized image
	 */
	public static BufferedImage resizeKeepRatio(BufferedImage img, int newW, int newH, int colorModel, boolean takeLargerSize) {
		double ratio = img.getWidth() / (double)img.getHeight();
		double widthForMaxHeight = newH * ratio;

		// > binds before ^, and ^ before &&. Example 200x100 (ratio 2) into 100x100: without
		// takeLargerSize the result is 100x50 (fits), with it 200x100 (covers).
		if (ratio != 0 && widthForMaxHeight > newW ^ takeLargerSize)
			newH = (int)Math.round(newW / ratio);
		else
			newW = (int)Math.round(widthForMaxHeight);
		// Unlike resizeCopy, the source is flushed once the copy exists.
		BufferedImage copy = resizeCopy(img, newW, newH, colorModel);
		img.flush();
		return copy;
	}


	/**
	 * Creates a new {@linkplain GraphicsConfiguration#createCompatibleImage(int, int) compatible image}
	 * with {@linkplain Transparency#TRANSLUCENT} as the image's transparency.
	 */
	public static BufferedImage resizePrepared(Image img, int newW, int newH) {
		return resizePrepared(img, newW, newH, Transparency.TRANSLUCENT);
	}
	/**
	 * Creates a new {@linkplain GraphicsConfiguration#createCompatibleImage(int, int) compatible image}
	 * with the given <b>transparency</b> value.
	 */
	public static BufferedImage resizePrepared(Image img, int newW, int newH, int transparency) {
		BufferedImage copy = MiscAWT.getGraphicsConfiguration().createCompatibleImage(newW, newH, transparency);
		drawResizedCopy(img, copy, newW, newH);
		return copy;
	}
	/**
	 * Creates a new {@linkplain BufferedImage#TYPE_INT_ARGB TYPE_INT_ARGB} copy of <b>img</b>
	 * with the size <b>newW</b> x <b>newH</b>. The source is not flushed.
	 */
	public static BufferedImage resizeCopy(Image img, int newW, int newH) {
		return resizeCopy(img, newW, newH, BufferedImage.TYPE_INT_ARGB);
	}
	/**
	 * Creates a new copy of <b>img</b> with the size <b>newW</b> x <b>newH</b>, using
	 * <b>colorModel</b> as the {@linkplain BufferedImage#getType() image's type}.
	 * The source is not flushed.
	 */
	public static BufferedImage resizeCopy(Image img, int newW, int newH, int colorModel) {
		BufferedImage copy = new BufferedImage(newW, newH, colorModel);
		drawResizedCopy(img, copy, newW, newH);
		return copy;
	}
	/**
	 * Draws <b>imgSource</b> onto <b>imgDestination</b> with <b>newW</b> and <b>newH</b> dimensions.
	 */
	public static void drawResizedCopy(Image imgSource, BufferedImage imgDestination, int newW, int newH) {
		Graphics2D g = imgDestination.createGraphics();
		MiscAWT.setBestQuality(g);

		// SCALE_SMOOTH favours quality over speed. The scaled instance serves only this draw and
		// is flushed after it. newW and newH should match the destination size, or it is partly
		// filled or clipped.
		Image scaledImage = imgSource.getScaledInstance(newW, newH, Image.SCALE_SMOOTH);
		g.drawImage(scaledImage, 0, 0, null);
		scaledImage.flush();
		g.dispose();
	}


	@FunctionalInterface
	public static interface ImageCreator<T> {
		public T create(int w, int h);
	}


	/**
	 * Creates a scaled copy of <b>base</b> as a {@linkplain GraphicsConfiguration#createCompatibleImage(int, int) compatible image},
	 * with the dimensions multiplied by <b>scaleX</b> and <b>scaleY</b>. The <b>old</b>
	 * image, if given, will be {@linkplain BufferedImage#flush() flushed}.
	 *
	 * @param base - Image to scale.
	 * @param old - Previous copy which will be {@linkplain BufferedImage#flush() flushed}; may be null.
	 * @param cfg - {@linkplain GraphicsConfiguration} used for the image creation.
	 * @param scaleX - Scale value for the horizontal axis.
	 * @param scaleY - Scale value for the vertical axis.
	 * @param transparency - Translucent if true, opaque otherwise.
	 */
	public static BufferedImage getResizedCopy(BufferedImage base, BufferedImage old, GraphicsConfiguration cfg, double scaleX, double scaleY, boolean transparency) {
		if (old != null)
			old.flush();

		// Rounds up so a fractional size never loses a pixel: 10 px * 1.25 = 12.5 becomes 13.
		int width = (int)Math.ceil(base.getWidth() * scaleX);
		int height = (int)Math.ceil(base.getHeight() * scaleY);
		BufferedImage copy = cfg.createCompatibleImage(width, height, transparency? Transparency.TRANSLUCENT: Transparency.OPAQUE);
		Graphics2D g = copy.createGraphics();

		MiscAWT.setBestQuality(g);
		Image scaledImage = base.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		g.drawImage(scaledImage, 0, 0, null);
		scaledImage.flush();
		g.dispose();
		return copy;
	}
}
