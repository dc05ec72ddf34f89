package com.bellavio.helpers.ui.awt;

import com.bellavio.helpers.MiscImg;
import com.bellavio.helpers.WrapException;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.JPanel;

/** A Component that displays an Image.
 */
public class Picture extends JPanel
{
	private static final long serialVersionUID = 1L;

	public enum SizeRule
	{
		STATIC, STRETCH, STRETCH_UNIFORM, STRETCH_UNIFORM_FILL;
	}

	/** The Image being displayed */
	protected Image img;
	/** Should the Image be Disposed */
	protected boolean ownImage;
	/** Is the image resized to the container or not */
	protected boolean scaled;
	/** is the image resized to a forced size */
	protected boolean forced;
	/** If scaled, whether to use a higher quality scaling algorithm */
	protected boolean hqScaling;
	/** Width-to-height ratio of the Image */
	protected float ratio;

	protected int imgW, imgH;

	protected ActionListener al;

	protected SizeRule sizeRule;

	/** Constructor */
	public Picture()
	{
		super(null);
		setOpaque(false);

		ownImage = false;
		scaled = false;
		forced = false;
		setSizeRule(SizeRule.STRETCH);

		MouseListener ml = new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (al != null && (e.getButton() == MouseEvent.BUTTON1))
					al.actionPerformed(new ActionEvent(Picture.this,
							ActionEvent.ACTION_PERFORMED, "clicked"));
			}
		};
		addMouseListener(ml);

		initImage();
	}

	public Picture(int x, int y, int width, int height)
	{
		this(x, y, width, height, (Image) null);
	}

	public Picture(int x, int y, int width, int height, Image img)
	{
		this(img);
		setBounds(x, y, width, height);
	}

	public Picture(int x, int y, int width, int height, String path)
	{
		this(path);
		setBounds(x, y, width, height);
	}

	public Picture(SizeRule sizeRule)
	{
		this();
		setSizeRule(sizeRule);
	}

	public Picture(Image img)
	{
		this();
		setImage(img);
	}

	public Picture(String path)
	{
		this();
		setImage(path);
	}

	public Picture(Image img, SizeRule sizeRule)
	{
		this(img);
		setSizeRule(sizeRule);
	}

	public Picture(String path, SizeRule sizeRule)
	{
		this(path);
		setSizeRule(sizeRule);
	}

	public Picture(int width, int height)
	{
		this();
		setForcedSize(width, height);
	}

	/**
	 * @param hqScaling
	 *                        If scaled, whether to use a higher quality scaling algorithm
	 */
	public void setHQScaling(boolean hqScaling)
	{
		this.hqScaling = hqScaling;
	}

	public void setSizeRule(SizeRule rule)
	{
		sizeRule = rule;
		scaled = (rule != SizeRule.STATIC);
	}

	protected void cleanup()
	{
		// Only owned images are flushed. Clearing ownImage keeps a caller-supplied image set later
		// from being flushed by the next replacement.
		if (ownImage && img != null)
		{
			img.flush();
			img = null;
			ownImage = false;
		}
	}

	protected void initImage()
	{
		// While a forced size is set, imgW/imgH hold that size and are not overwritten from the
		// image.
		if (!forced)
		{
			if (img == null)
				imgW = imgH = 0;
			else
			{
				imgW = img.getWidth(null);
				imgH = img.getHeight(null);
			}
			// A zero or unknown dimension leaves ratio at its previous value instead of dividing
			// by zero.
			if (imgH > 0 && imgW > 0)
				ratio = 1.0f * imgW / imgH;
		}
	}

	/** Loads the Image from the given path and takes ownership of it */
	public void setImage(String path)
	{
		try
		{
			setImage(MiscImg.loadImage(path));
		}
		catch (IOException e)
		{
			throw new WrapException(e);
		}
		// Ownership is set after setImage, so its cleanup flushes only the previously owned image.
		// If loading throws, the current image and its ownership stay as they were.
		ownImage = true;
	}

	/** Set the Image - the image should have been loaded completely at this stage */
	public void setImage(Image img)
	{
		// Passing the current image again skips cleanup, so an owned image is not flushed and
		// nulled while still in use.
		if (img != this.img)
			cleanup();
		this.img = img;
		initImage();
	}

	public void unsetForcedSize()
	{
		forced = false;
		// Takes the image's own size again.
		initImage();
	}

	public void setForcedSize(int forceWidth, int forceHeight)
	{
		scaled = true;
		forced = true;
		imgW = forceWidth;
		imgH = forceHeight;
		setSize(imgW, imgH);
	}

	public void setActionListener(ActionListener al)
	{
		this.al = al;
		MiscAWT.setCursor(this, al == null ? null : new Cursor(Cursor.HAND_CURSOR));
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (img != null)
		{
			if (sizeRule == SizeRule.STATIC)
			{
				// Drawn centred at imgW x imgH, which may be a forced size. An image larger than
				// the panel gets negative offsets and is cropped equally on both sides.
				g.drawImage(img, (getWidth() - imgW) / 2, (getHeight() - imgH) / 2, imgW, imgH, null);
			}
			else
			{
				if (hqScaling)
					MiscAWT.setBestQuality((Graphics2D) g);

				if (sizeRule == SizeRule.STRETCH)
					g.drawImage(img, 0, 0, getWidth(), getHeight(), null);
				else
				{
					double imgWidth = img.getWidth(null);
					double imgHeight = img.getHeight(null);

					if (imgWidth == 0 || imgHeight == 0)
						return;

					double ratio = imgWidth / imgHeight;

					double width = getWidth();
					double height = getHeight();

					// Example: panel 200x100, image 400x100 (ratio 4). heightForMaxWidth = 50,
					// widthForMaxHeight = 400. STRETCH_UNIFORM draws 200x50 at y = 25.
					// STRETCH_UNIFORM_FILL draws 400x100 at x = -100, cropping 100 px on each
					// side.
					double heightForMaxWidth = width / ratio;
					double widthForMaxHeight = height * ratio;

					// fit inside the container, or fill it (cropping) when STRETCH_UNIFORM_FILL
					if (heightForMaxWidth > height ^ sizeRule == SizeRule.STRETCH_UNIFORM_FILL)
					{
						imgWidth = widthForMaxHeight;
						imgHeight = height;
					}
					else
					{
						imgWidth = width;
						imgHeight = heightForMaxWidth;
					}

					int atX = (int) Math.round((width - imgWidth) * 0.5);
					int atY = (int) Math.round((height - imgHeight) * 0.5);

					int actualWidth = (int) Math.round(imgWidth);
					int actualHeight = (int) Math.round(imgHeight);

					g.drawImage(img, atX, atY, actualWidth, actualHeight, null);
				}
			}
		}
	}
}
