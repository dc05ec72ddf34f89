/*
 * Collects static Swing and AWT helpers for rendering setup, text drawing, colour arithmetic,
 * fonts, window sizing and listener binding. Most binding helpers register a listener, call the
 * callback once at once so the caller starts in sync, and return a Disposable that undoes the
 * registration. The colour and text helpers are pure calculations on their arguments or on a
 * Graphics object's current state. The look-and-feel, UI-scale and OpenGL helpers only set system
 * properties or the UIManager. The anti-aliasing key is looked up once by reflection when the
 * class loads, with a fixed string used when the lookup fails.
 */
package com.bellavio.helpers.ui.awt;

import com.bellavio.helpers.BoolConsumer;
import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscIO;
import com.bellavio.helpers.MiscImg;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.binding.Command;
import com.bellavio.helpers.math.Misc2D;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.ListModel;
import javax.swing.SpinnerModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.Document;

public final class MiscAWT {
	/**
	 * All four components are zero, so drawing with it changes nothing.
	 */
	public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

	private MiscAWT() {
		// empty
	}

	/**
	 * Computed once when the class loads; later calls to enableAA reuse it.
	 */
	private static final Object AA_TEXT_PROP = getAaTextProperty();

	// Relies on an internal Swing class, so possibly not portable
	private static Object getAaTextProperty() {
		Object aa;
		try {
			var c = Class.forName("sun.swing.SwingUtilities2");
			var f = c.getField("AA_TEXT_PROPERTY_KEY");
			// A static field is read with a null target; any reflection failure falls back to the
			// fixed key below.
			aa = f.get(null);
		} catch (Exception e) {
			Log.print("Cannot get hacky AA key (" + e + "), falling back to direct string", Log.LOG_UI);
			aa = "AATextInfoPropertyKey";
		}
		return aa;
	}

	public static void enableAA(JComponent c) {
		// Storing null under the key removes any per-component text anti-aliasing info held there;
		// the null check covers a reflected field whose value is null.
		if(AA_TEXT_PROP != null)
			c.putClientProperty(AA_TEXT_PROP, null);
		else
			Log.print("Cannot enable AA the hacky way for " + Misc.getClassName(c), Log.LOG_UI);
	}

	public static void setSystemLookAndFeel() {
		System.setProperty("awt.useSystemAAFontSettings", "on");
		System.setProperty("swing.aatext", "true");
		try {
			// A failure to set the look and feel is printed, not thrown, so the default look and
			// feel stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setUIScale(double scale) {
		System.setProperty("sun.java2d.dpiaware", "false");
		// Concatenation writes the double's text form, e.g. 1.5 gives "1.5" and 2 gives "2.0".
		System.setProperty("sun.java2d.uiScale", scale + "");
	}

	public static void doDefaults(Component c, Component base) {
		Misc.notNull(c);
		Misc.notNull(base);
		c.setFont(base.getFont());
		c.setBackground(base.getBackground());
		c.setForeground(base.getForeground());
	}

	public static boolean repaintWindow(JComponent component) {
		// Returns false when the component is not inside a top-level container, e.g. before it is
		// added to a window.
		var topLevel = component.getTopLevelAncestor();
		if(topLevel != null) {
			topLevel.repaint();
			return true;
		}
		return false;
	}

	/** Scrolls the view of the given pane down to its bottom after a short delay.
	 * <p>To scroll a single component instead, see {@link MiscAWT#scrollDownContent}. */
	public static void scrollDownPane(JScrollPane scrollPane) {
		Misc.notNull(scrollPane);
		// The view's height is read when the delayed callback runs, not at call time; views that
		// are not JComponents are ignored.
		VTask.delay(0.05).await(() -> {
			var content = scrollPane.getViewport().getView();
			if(content instanceof JComponent)
				((JComponent)content).scrollRectToVisible(new Rectangle(0, content.getHeight(), 1, 1));
		});
	}

	/** @see MiscAWT#scrollDownPane(JScrollPane) */
	public static void scrollDownContent(JComponent component) {
		Misc.notNull(component);
		VTask.delay(0.05).await(() -> component.scrollRectToVisible(new Rectangle(0, component.getHeight(), 1, 1)));
	}

	public static void setAA(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}

	public static void setBestQuality(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	}

	public static void drawCenteredString(String s, int offx, int offy, int w, int h, Graphics g) {
		FontMetrics fm = g.getFontMetrics();
		// With offx 10, w 100 and a string 40 wide, x is 10 + 30 = 40; with ascent 12, descent 4
		// and h 30, y is offy + 12 + 7, a baseline that centres the text box vertically.
		int x = offx+(w - fm.stringWidth(s)) / 2;
		int y = offy+(fm.getAscent() + (h - (fm.getAscent() + fm.getDescent())) / 2);
		g.drawString(s, x, y);
	}

	public static void drawShadowedCenteredString(String s, int offx, int offy, int w, int h, Graphics g) {
		var color = g.getColor();
		// The shadow is black with the current colour's alpha and is drawn one pixel down and
		// right first, so the main text is painted over it; the original colour is restored
		// between the two draws.
		var colShadow = new Color(0, 0, 0, color.getAlpha());
		g.setColor(colShadow);
		drawCenteredString(s, offx+1, offy+1, w, h, g);
		g.setColor(color);
		drawCenteredString(s, offx, offy, w, h, g);
	}

	public static void drawVerticalCenteredString(String s, int x, int offy, int h, Graphics g) {
		FontMetrics fm = g.getFontMetrics();
		int y = offy+(fm.getAscent() + (h - (fm.getAscent() + fm.getDescent())) / 2);
		g.drawString(s, x, y);
	}

	public static Color setAlpha(Color baseColor, int newAlpha) {
		return new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), newAlpha);
	}

	/**
	 * Returns the previous composite so the caller can restore it; AlphaComposite.getInstance
	 * throws for alpha outside 0 to 1.
	 */
	public static Composite setAlpha(Graphics2D g, float alpha) {
		var composite = g.getComposite();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		return composite;
	}

	public static Composite setAlphaNullable(Graphics2D g, float alpha) {
		// At full opacity the composite is left unchanged and null is returned, so the caller
		// restores only a non-null result.
		if(alpha >= 1)
			return null;
		var composite = g.getComposite();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		return composite;
	}

	public static Color multiplyAlpha(Color baseColor, float newAlpha) {
		// The alpha is scaled and truncated, e.g. 200 times 0.5 gives 100; a factor that yields
		// more than 255 makes the Color constructor throw.
		return new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), (int)(baseColor.getAlpha() * newAlpha));
	}

	/**
	 * Blends each channel by the top colour's alpha, e.g. red (255,0,0,255) under blue
	 * (0,0,255,51) uses weights 0.8 and 0.2 and gives (204,0,51,255). Alpha is summed and capped
	 * at 255, not blended.
	 */
	public static Color apply(Color base, Color onTop) {
		float multiplierOnTop = onTop.getAlpha() / 255.0f;
		float multiplierBase = 1.0f-multiplierOnTop;
		return new Color((int)(base.getRed() * multiplierBase + onTop.getRed() * multiplierOnTop),
			(int)(base.getGreen() * multiplierBase + onTop.getGreen() * multiplierOnTop),
			(int)(base.getBlue() * multiplierBase + onTop.getBlue() * multiplierOnTop),
			Math.min(0xFF, base.getAlpha() + onTop.getAlpha()));
	}

	public static Cursor createHiddenCursor() {
		// A new ARGB image starts with every pixel zero, which is fully transparent, so the cursor
		// draws nothing.
		return Toolkit.getDefaultToolkit().createCustomCursor(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB),
			new Point(0,0), "invisible");
	}

	public static void trySetAlwaysOnTop(Window window) {
		// Both the toolkit and the window must report support; otherwise the call does nothing.
		if(window.getToolkit().isAlwaysOnTopSupported() && window.isAlwaysOnTopSupported())
			window.setAlwaysOnTop(true);
	}

	public static Font loadFont(String resource) throws IOException, FontFormatException {
		try(var in = MiscIO.getResource(resource)) {
			// Font.createFont returns a 1-point font, so callers derive the size they need;
			// try-with-resources closes the stream even when parsing fails.
			return Font.createFont(Font.TRUETYPE_FONT, in);
		}
	}

	public static Font loadFontRegister(String resource) throws IOException, FontFormatException {
		var font = loadFont(resource);
		// Registering makes the font findable by family name; the boolean result is ignored, so an
		// already-registered font is returned the same way.
		GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
		return font;
	}

	public static void setOpenGL(boolean force) {
		// With force false no property is touched, so existing pipeline settings stay.
		if(force) {
			System.setProperty("sun.java2d.d3d", "false");
			System.setProperty("sun.java2d.opengl", "true");
		}
	}

	public static void setMinimumWindowSize(JFrame window, Dimension minSize) {
		var csize = window.getContentPane().getSize();
		var size = window.getSize();
		// The frame's border is the difference between window and content sizes; the window must
		// already be laid out, or both sizes are zero. E.g. a window 816x639 with content 800x600
		// turns a minimum of 400x300 into 416x339.
		int frameW = size.width-csize.width;
		int frameH = size.height-csize.height;
		window.setMinimumSize(new Dimension(minSize.width+frameW, minSize.height+frameH));
	}

	public static Disposable bindCommand(AbstractButton button, Command command) {
		// The enabled state before binding is kept and restored on dispose, after the command's
		// binding has been disposed.
		var startState = button.isEnabled();
		var listener = (ActionListener)(evt -> command.perform());
		button.addActionListener(listener);
		var binding = command.bind(button::setEnabled);
		return () -> {
			button.removeActionListener(listener);
			binding.dispose();
			button.setEnabled(startState);
		};
	}

	public static Disposable bindCommandVisibility(AbstractButton button, Command command) {
		// Same as bindCommand, but the command drives visibility instead of the enabled state.
		var startState = button.isVisible();
		var listener = (ActionListener)(evt -> command.perform());
		button.addActionListener(listener);
		var binding = command.bind(button::setVisible);
		return () -> {
			button.removeActionListener(listener);
			binding.dispose();
			button.setVisible(startState);
		};
	}

	public static GraphicsConfiguration getGraphicsConfiguration() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
	}

	public static Disposable bind(ListModel<?> listModel, Runnable onChanged) {
		Misc.notNull(listModel);
		Misc.notNull(onChanged);
		// All three event kinds run the same callback and ignore the event details.
		ListDataListener listener = new ListDataListener() {
			@Override
			public void intervalRemoved(ListDataEvent e) {
				onChanged.run();
			}

			@Override
			public void intervalAdded(ListDataEvent e) {
				onChanged.run();
			}

			@Override
			public void contentsChanged(ListDataEvent e) {
				onChanged.run();
			}
		};
		listModel.addListDataListener(listener);
		// Runs once now so the caller's state starts in sync before any change event.
		onChanged.run();
		return () -> listModel.removeListDataListener(listener);
	}

	public static Disposable bind(SpinnerModel model, Runnable onChanged) {
		Misc.notNull(model);
		Misc.notNull(onChanged);
		ChangeListener listener = evt -> onChanged.run();
		model.addChangeListener(listener);
		onChanged.run();
		return () -> model.removeChangeListener(listener);
	}

	public static Disposable bind(Document document, Runnable onChanged) {
		Misc.notNull(document);
		Misc.notNull(onChanged);
		DocumentListener listener = new DocumentListener() {
			@Override public void changedUpdate(DocumentEvent e) { onChanged.run(); }
			@Override public void insertUpdate(DocumentEvent e) { onChanged.run(); }
			@Override public void removeUpdate(DocumentEvent e) { onChanged.run(); }
		};
		document.addDocumentListener(listener);
		onChanged.run();
		return () -> document.removeDocumentListener(listener);
	}

	public static Disposable bind(AbstractButton button, BoolConsumer consumer) {
		// The listener ignores its event, so the immediate call with null is safe and reports the
		// current selection.
		var itemListener = (ItemListener)(evt -> consumer.accept(button.isSelected()));
		button.addItemListener(itemListener);
		itemListener.itemStateChanged(null);
		return () -> button.removeItemListener(itemListener);
	}

	public static void setSize(Component component, Dimension size) {
		// Setting minimum, preferred and maximum to the same size fixes it under layout managers
		// that honour all three.
		component.setMinimumSize(size);
		component.setPreferredSize(size);
		component.setMaximumSize(size);
	}

	public static ListDataListener createSimpleListDataListener(Runnable onChanged) {
		// Builds the same listener as bind(ListModel, Runnable) but neither registers it nor calls
		// the callback.
		return new ListDataListener() {
			@Override
			public void intervalRemoved(ListDataEvent e) {
				onChanged.run();
			}

			@Override
			public void intervalAdded(ListDataEvent e) {
				onChanged.run();
			}

			@Override
			public void contentsChanged(ListDataEvent e) {
				onChanged.run();
			}
		};
	}

	public static void disableHTML(JComponent label) {
		// Swing checks this client property before rendering text that starts with an html tag, so
		// such text is shown literally.
		label.putClientProperty("html.disable", Boolean.TRUE);
	}

	public static Disposable createEDTKeepalive() {
		// Showing and then hiding the window leaves it displayable without being seen; AWT does
		// not shut down on its own while a displayable window exists, so disposing it releases
		// this hold.
		var window = new JWindow();
		window.setVisible(true);
		window.setVisible(false);
		return window::dispose;
	}

	public static void disableMouse(Component... components) {
		for(var c : components) {
			// Children are handled first, depth first; wheel and key listeners are left in place.
			if(c instanceof Container)
				disableMouse(((Container) c).getComponents());
			for(var l : c.getMouseListeners())
				c.removeMouseListener(l);
			for(var l : c.getMouseMotionListeners())
				c.removeMouseMotionListener(l);
		}
	}

	public static void setCursor(Component component, Cursor cursor) {
		// A cursor already set is replaced only by null, which restores inheritance, or by a
		// different instance compared by reference; an unset component ignores null, since it
		// already inherits.
		if(component.isCursorSet()) {
			if(cursor == null || component.getCursor() != cursor)
				component.setCursor(cursor);
		}
		else if(cursor != null)
			component.setCursor(cursor);
	}

	public static boolean inBounds(Point pos, int width, int height) {
		// Ranges are half-open: x equal to width is outside.
		if(pos.x >= 0 && pos.y >= 0 && pos.x < width && pos.y < height)
			return true;
		return false;
	}

	public static boolean inBounds(Point pos, Dimension size) {
		if(pos.x >= 0 && pos.y >= 0 && pos.x < size.width && pos.y < size.height)
			return true;
		return false;
	}

	public static boolean inBounds(int x, int y, Dimension size) {
		if(x >= 0 && y >= 0 && x < size.width && y < size.height)
			return true;
		return false;
	}

	public static boolean equals(Point pos, int x, int y) {
		if(pos.x == x && pos.y == y)
			return true;
		return false;
	}

	public static BufferedImage[][] prepareImages(GraphicsConfiguration config, BufferedImage[][] source, int transparency) {
		// Each row is replaced in the caller's array, and that same array is returned.
		for(int i = 0; i < source.length; i++)
			source[i] = MiscImg.prepareImages(config, source[i], transparency);
		return source;
	}

	public static void maximizeFrame(Frame frame) {
		// OR keeps the frame's other state bits while adding both maximized bits.
		frame.setExtendedState(frame.getExtendedState()|JFrame.MAXIMIZED_BOTH);
	}

	public static int taxiDistance(Point p1, Point p2) {
		return Misc2D.taxiDistance(p1.x, p1.y, p2.x, p2.y);
	}

	public static int taxiDistance(Point p1, int x, int y) {
		return Misc2D.taxiDistance(p1.x, p1.y, x, y);
	}

	/** Grid distance between two points where a diagonal step counts as one step. */
	public static int getTaxiDistanceWithDiagonal(Point p1, Point p2) {
		int valX = Math.abs(p1.x - p2.x);
		int valY = Math.abs(p1.y - p2.y);
		final int smaller = Math.min(valX, valY);
		// Subtracting the smaller offset gives the larger one, e.g. (0,0) to (3,5) gives 3 + 5 - 3
		// = 5.
		return valX+valY-smaller;
	}

	public static boolean hasMask(InputEvent e, int mask) {
		// True when any bit of the mask is set; it reads the extended modifiers, so masks must be
		// the _DOWN_MASK constants.
		if((e.getModifiersEx() & mask) != 0)
			return true;
		return false;
	}

	public static boolean isCtrlDown(InputEvent e) {
		return hasMask(e, InputEvent.CTRL_DOWN_MASK);
	}

	public static boolean isShiftDown(InputEvent e) {
		return hasMask(e, InputEvent.SHIFT_DOWN_MASK);
	}

	public static boolean isAltDown(InputEvent e) {
		return hasMask(e, InputEvent.ALT_DOWN_MASK);
	}
}
