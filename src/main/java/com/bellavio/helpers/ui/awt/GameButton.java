/*
 * A bevelled Swing panel that acts as a push button, showing a centred label or, once setImage is
 * given one, a centred image instead. Mouse listeners keep two flags: whether the pointer is
 * inside and whether the primary button is held. setState turns these flags, together with the
 * enabled flag, into the text colour, border and background. A primary-button release inside after
 * a press, or Enter while focused, calls onClick, which by default hands one ActionEvent to each
 * registered listener through doClick.
 */
package com.bellavio.helpers.ui.awt;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.ui.ActionableUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class GameButton extends JPanel implements ActionableUI {
	private static final long serialVersionUID = 1L;

	/**
	 * True while the last mouse event fell within the panel bounds, as isInside measures them.
	 */
	protected boolean isInButton;
	/**
	 * Set by a primary-button press or a drag, and cleared on primary release, a plain move,
	 * removal or resetOMOEffect; the button is drawn pressed only while isInButton is also true.
	 */
	protected boolean isClicked;
	protected JLabel label;
	protected final List<ActionListener> actionListeners = new ArrayList<>();

	protected Image img;
	/**
	 * Top-left corner and size of the image; setImage and doLayout recompute the corner so the
	 * image stays centred.
	 */
	protected int imgX, imgY, imgW, imgH;
	
	protected static final Font fontButton = new Font("Verdana", Font.PLAIN, 20);
	protected static final Color DISABLEDBACKGROUND = new Color(70, 70, 70);
	protected static final Color NEWBACKGROUND = new Color(100, 100, 100);
	protected static final Color DISABLED = new Color(100, 100, 100);

	// theme
	protected Color colorBG;
	protected Color colorBGDisabled;
	protected Color colorBGDown;
	protected Color colorText;
	protected Color colorTextDisabled;
	protected Color colorTextDown;

	/**
	 * Overlay drawn on top of the image while disabled; makeImageBG derives it from
	 * colorTextDisabled.
	 */
	protected Color colorImageDisabled;
	
	protected Border borderUp, borderDown;

	public GameButton(int x, int y, int width, int height,
			String text) {
		this();
		setText(text);
		setBounds(x, y, width, height);
	}

	public GameButton(String text) {
		this();
		setText(text);
	}

	public GameButton() {
		super(new BorderLayout());
		// Focus is needed for the Enter key listener below to receive events.
		setFocusable(true);
		borderUp = BorderFactory.createRaisedBevelBorder();
		borderDown = BorderFactory.createLoweredBevelBorder();

		colorBG = Color.LIGHT_GRAY;
		colorBGDisabled = DISABLEDBACKGROUND;
		colorBGDown = NEWBACKGROUND;
		colorText = Color.BLACK;
		colorTextDisabled = DISABLED;
		colorTextDown = Color.BLACK;
		// Must come after the colour assignments, because makeImageBG reads colorTextDisabled.
		makeImageBG();
		
		label = createLabel();
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setFont(fontButton);
		label.setForeground(Color.BLACK);

		if (img != null) {
			label.setVisible(false);
			imgW = img.getWidth(null);
			imgH = img.getHeight(null);
		}
		add(label, BorderLayout.CENTER);

		final MyMouseListener ml = new MyMouseListener();
		addMouseListener(ml);
		addMouseMotionListener(ml);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (isEnabled() && e.getKeyCode() == KeyEvent.VK_ENTER) {
					onClick();
				}
			}
		});
		// Applies the initial border, background and text colour before the first paint.
		setState();

	}

	protected JLabel createLabel()
	{
		// Hook for subclasses, called once from the constructor before the label is styled and
		// added.
		return new AntialiasedLabel();
	}
	
	protected void onHover()
	{

	}
	
	/**
	 * Called for a primary-button release inside the button and for Enter, so overriding it
	 * changes both paths at once.
	 */
	protected void onClick()
	{
		doClick();
	}
	
	/** Shows the given image, centered, instead of the label text */
	public void setImage(Image img)
	{
		this.img = img;
		label.setVisible(img == null);
		if(img != null)
		{
			this.imgW = img.getWidth(null);
			this.imgH = img.getHeight(null);
			// Centres the image: with a 120 by 40 panel and a 40 by 20 image the corner is (40,
			// 10). An image larger than the panel gets a negative offset and is cropped evenly on
			// both sides.
			imgX = (getWidth()-imgW)/2;
			imgY = (getHeight()-imgH)/2;
		}
	}

	public void doLayout() {
		super.doLayout();
		// Recomputed on every layout, so the centring follows resizes and replaces offsets that
		// setImage took before the panel had its size.
		imgX = (getWidth()-imgW)/2;
		imgY = (getHeight()-imgH)/2;
	}

	protected void paintComponent(Graphics graphics)
	{
		Graphics2D g = (Graphics2D) graphics;
		MiscAWT.setAA(g);
		super.paintComponent(g);
		if(img != null)
		{
			g.drawImage(img, imgX, imgY, null);
			// A disabled image is dimmed by filling its rectangle with the translucent overlay.
			if(!isEnabled())
			{
				g.setColor(colorImageDisabled);
				g.fillRect(imgX, imgY, imgW, imgH);
			}
		}
	}

	public void setText(String text) {
		label.setText(text);
	}

	public void setFont(Font f) {
		super.setFont(f);
		// The superclass constructor can call setFont before label is assigned, hence the null
		// check.
		if (label != null)
			label.setFont(f);
	}

	public void setEnabled(boolean e) {
		super.setEnabled(e);
		setState();
	}

	public void setVisible(boolean b) {
		super.setVisible(b);
		setState();
	}

	@Override
	public Disposable addOnAction(Runnable action)
	{
		// Each call wraps the Runnable in a new listener, so the returned Disposable removes only
		// this registration, even if the same Runnable was added twice.
		ActionListener al = (evt) -> action.run();
		addActionListener(al);
		return () -> removeActionListener(al);
	}

	public void addActionListener(ActionListener l) {
		// Duplicates are kept, and each copy fires on every click.
		actionListeners.add(l);
	}

	public void removeNotify() {
		super.removeNotify();
		// Clears the press and hover flags so that a button removed mid-press is not drawn pressed
		// when it is added again.
		isInButton = false;
		isClicked = false;
		setState();
	}

	public void removeActionListener(ActionListener l) {
		// Removes only the first matching entry; a listener that is not present is ignored.
		actionListeners.remove(l);
	}

	protected void setState() {
		if (isEnabled()) {
			// The pressed look needs both flags: dragging out of a held button restores the raised
			// look, and moving back in shows it pressed again.
			if (isClicked && isInButton) {
				label.setForeground(colorTextDown);
				setBorder(borderDown);
				setBackground(colorBGDown);
			} else {
				label.setForeground(colorText);
				setBorder(borderUp);
				setBackground(colorBG);
			}
		} else {
			// A disabled button always uses the raised border, whatever the mouse flags say.
			label.setForeground(colorTextDisabled);
			setBorder(borderUp);
			setBackground(colorBGDisabled);
		}
	}

	protected void makeImageBG()
	{
		// Same colour as the disabled text with alpha 100 out of 255, so the default (100, 100,
		// 100) becomes (100, 100, 100, 100).
		colorImageDisabled = new Color(colorTextDisabled.getRed(), colorTextDisabled.getGreen(), colorTextDisabled.getBlue(), 100);
	}	

	public void doClick() {
		// No event object is built when nobody is listening.
		if(!actionListeners.isEmpty())
		{
			final ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
					"click2");
			// Listeners run in the order they were added. The loop runs over a copy, so a listener
			// may add or remove listeners; the change applies from the next click.
			for (ActionListener l : new ArrayList<>(actionListeners)) {
				l.actionPerformed(e);
			}
		}
	}

	protected void doTLA() {
		// Called after every mouse-driven state change in the listener below.
		MiscAWT.repaintWindow(this);
	}

	private class MyMouseListener implements MouseListener, MouseMotionListener {
		MyMouseListener() {
		}

		public void mousePressed(MouseEvent e) {
			isInButton = isInside(e.getPoint());

			if (e.getButton() == MouseEvent.BUTTON1)
				isClicked = true;
			setState();
			doTLA();
		}

		public void mouseReleased(MouseEvent e) {
			isInButton = isInside(e.getPoint());

			if (e.getButton() == MouseEvent.BUTTON1) {
				// A click needs the press to have started here, the release to land inside, and
				// the button to be enabled and visible; releasing outside cancels it.
				if (isClicked && isInButton && isEnabled() && isVisible())
				{
					onClick();
				}
				// Cleared only for the primary button, matching where a press sets it.
				isClicked = false;
			}
			setState();
			doTLA();
		}

		public void mouseEntered(MouseEvent e) {
			// onHover runs only for enabled buttons, but the inside flag is updated either way.
			if(isEnabled())
				onHover();
			isInButton = isInside(e.getPoint());
			setState();
			doTLA();
		}

		public void mouseExited(MouseEvent e) {
			isInButton = isInside(e.getPoint());
			setState();
			doTLA();
		}

		public void mouseClicked(MouseEvent e) {
		}

		public void mouseDragged(MouseEvent e) {
			isClicked = true;
			isInButton = isInside(e.getPoint());
			setState();
			doTLA();
		}

		public void mouseMoved(MouseEvent e) {
			// A move with no button held means no press is in progress, so the press flag is
			// cleared.
			isClicked = false;
			isInButton = isInside(e.getPoint());
			setState();
			doTLA();
		}
	}

	public void resetOMOEffect()
	{
		// Drops the hover and press look without waiting for a mouse event.
		isInButton = false;
		isClicked = false;
		setState();
	}

	private boolean isInside(Point p) {
		// Half-open bounds in the panel's own coordinates: for a width of 100, x values from 0 to
		// 99 are inside and 100 is not.
		if (p.x >= 0 && p.y >= 0 && p.x < getWidth() && p.y < getHeight())
			return true;
		return false;
	}
}
