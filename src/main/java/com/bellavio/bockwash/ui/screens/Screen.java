/*
 * Base panel for the full-window UI screens. It uses no layout manager, fixes its size to the
 * application size, and forwards mouse press/release, drag/move and key press/release events to
 * empty overridable hooks. Subclasses override only the events they need, plus init, reset and
 * tick.
 */
package com.bellavio.bockwash.ui.screens;

import com.bellavio.bockwash.ui.UserInterface;
import com.bellavio.helpers.localizer.Localizer;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

/**
 * UI Screen.
 */
public abstract class Screen extends JPanel
{
	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	protected final UserInterface uif;
	protected final Localizer localizer;
	
	public Screen(UserInterface ui)
	{
		// A null layout manager means every child must be placed with setBounds, as the subclasses
		// do.
		super(null);
		uif = ui;
		// The localizer is cached from the game so subclasses can translate keys directly.
		localizer = ui.Game.Localizer;
		this.setBounds(0, 0, UserInterface.APP_WIDTH, UserInterface.APP_HEIGHT);
		this.setOpaque(true);
		// This runs inside the constructor, so an overriding getTargetSize executes before the
		// subclass constructor body and cannot rely on subclass fields yet.
		this.setSizes();
		
		//Input wiring
		this.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				onMouseDown(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				onMouseUp(e);
			}
		});
		
		this.addMouseMotionListener(new MouseMotionListener()
		{
			@Override
			public void mouseDragged(MouseEvent e)
			{
				onMouseDragged(e);
			}
			
			@Override
			public void mouseMoved(MouseEvent e)
			{
				onMouseMoved(e);
			}
		});
		
		// Key events only arrive while this panel holds keyboard focus.
		this.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				onKeyUp(e);
			}
			
			@Override
			public void keyPressed(KeyEvent e)
			{
				onKeyDown(e);
			}
		});
	}
	
	protected Dimension getTargetSize()
	{
		return new Dimension(UserInterface.APP_WIDTH, UserInterface.APP_HEIGHT);
	}
	
	/**
	 * Size, preferred, minimum and maximum are all set to one value so a parent layout can neither
	 * stretch nor shrink the screen.
	 */
	protected void setSizes()
	{
		Dimension size = getTargetSize();
		setSize(size);
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
	}
	
	/**
	 * These default handlers do nothing, so an unhandled event is silently ignored.
	 */
	public void onMouseDown(MouseEvent evt) { }
	public void onMouseUp(MouseEvent evt) { }
	public void onMouseDragged(MouseEvent evt) { }
	public void onMouseMoved(MouseEvent evt) { }
	
	public void onKeyDown(KeyEvent evt) { }
	public void onKeyUp(KeyEvent evt) { }
	
	public void init() { }
	public void reset() { }
	public void tick(boolean render) { }
}
