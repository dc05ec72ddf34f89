/*
 * Hosts the running game: a DrawScreen fills the screen and renders the shared GameState, while
 * this class turns mouse and keyboard input into GameState key and mouse calls. Mouse positions
 * are divided by the current scale before reaching the game, and onResize computes that scale so
 * the game area fits the window. init must run before any input arrives, because it fetches the
 * GameState, reinitializes it and binds it as the render source and reads the click-swap setting.
 */
package com.bellavio.bockwash.ui.screens;

import com.bellavio.bockwash.GameState;
import com.bellavio.bockwash.Settings;
import com.bellavio.bockwash.entities.Bockl;
import com.bellavio.bockwash.entities.Seifable;
import com.bellavio.bockwash.entities.Wasserbombe;
import com.bellavio.bockwash.ui.UserInterface;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.math.Vector2D;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.io2d.entitysystem.DrawScreen;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class ScreenIngame extends Screen {
	
	private static final long serialVersionUID = 1L;
	
	private final DrawScreen drawScreen = new DrawScreen();
	private GameState gameState;
	private boolean clickSwap;
	/**
	 * Unscaled game area size, the base for every scale computation.
	 */
	private final Dimension wpos_size = new Dimension(UserInterface.APP_WIDTH, UserInterface.APP_HEIGHT);
	
	
	public ScreenIngame(final UserInterface ui) {
		super(ui);
		
		this.setFocusable(true);
		// Without this, Tab would move focus instead of reaching onKeyDown, and Tab is mapped to
		// shooting.
		this.setFocusTraversalKeysEnabled(false);
		this.setLayout(new BorderLayout());
		this.add(this.drawScreen, BorderLayout.CENTER);
	}
	
	
	@Override
	protected Dimension getTargetSize() { return this.getSize(); }
	
	
	@Override public void onMouseDown(final MouseEvent e) {
		this.doMouse(e);
		// With clickSwap the button acts directly, shooting while held; otherwise pressing stops
		// shooting and releasing starts it.
		if(e.getButton() == MouseEvent.BUTTON1)  {
			if(this.clickSwap) this.gameState.setKey(GameState.KEY_SHOOT, Settings.Control.Mouse);
			else this.gameState.unsetKey(GameState.KEY_SHOOT, Settings.Control.Mouse);
			
			this.gameState.setKey(GameState.KEY_SHOOT_SCHLAUCH, Settings.Control.Mouse);
			// Takes keyboard focus so key events come here after clicking.
			this.requestFocusInWindow();
		}
		
		// In zen mode a click first tries to soap a Bockl under the cursor, ordered nearest first;
		// anyMatch stops at the first success.
		if(this.gameState.isZen()) {
			final Seifable seifable = () -> false;
			final Vector2D pos = new Vector2D(this.gameState.getMouseX(), this.gameState.getMouseY());
			
			final boolean bocklSeifed = this.gameState.streamActiveEntsAt(Bockl.class, pos)
					.sorted(GameState.ZOrderSortFurthestFirst.reversed())
					.anyMatch(x -> x.trySeifing(seifable));
			if(bocklSeifed) return;
			
			// Only left clicks above a y of 650 in game coordinates drop a water bomb; the mouse
			// position was updated by doMouse at the start of this method.
			if(e.getButton() == MouseEvent.BUTTON1 && this.gameState.getMouseY() < 650.0) {
				final Wasserbombe wb = this.gameState.createObj(Wasserbombe.class);
				wb.setDark(Misc.randomBool());
				wb.setCenterPos(this.gameState.getMouseX(), this.gameState.getMouseY());
				// The angle is -π/2 plus a random offset from Misc.randomCenterRange(π/2), with
				// speed 2.
				wb.setVelPolar(Misc.randomCenterRange(Math.PI/2) - Math.PI/2, 2);
				wb.spawn();
			}
		}
	}
	@Override public void onMouseUp(final MouseEvent e) {
		this.doMouse(e);
		
		if(e.getButton() == MouseEvent.BUTTON1) {
			if(this.clickSwap) this.gameState.unsetKey(GameState.KEY_SHOOT, Settings.Control.Mouse);
			else this.gameState.setKey(GameState.KEY_SHOOT, Settings.Control.Mouse);
			
			this.gameState.unsetKey(GameState.KEY_SHOOT_SCHLAUCH, Settings.Control.Mouse);
		}
	}
	
	@Override public void onMouseDragged(final MouseEvent e) { this.doMouse(e); }
	@Override public void onMouseMoved(final MouseEvent e) { this.doMouse(e); }
	
	/**
	 * Converts panel pixels to game coordinates; with scale 0.5 a click at (300, 200) becomes
	 * (600, 400).
	 */
	private void doMouse(final MouseEvent e) {
		double x = e.getX();
		double y = e.getY();
		
		final double scale = this.gameState.getScale();
		
		x /= scale;
		y /= scale;
		
		this.gameState.doMouse(x, y);
	}
	
	@Override @SuppressWarnings("FallThrough")
	public void onKeyDown(final KeyEvent e) {
		final boolean ctrl = MiscAWT.isCtrlDown(e);
		
		// Ctrl+E ends the game and Ctrl+T sets tracing according to Shift; neither combination
		// reaches doKey.
		if(e.getKeyCode() == KeyEvent.VK_E && ctrl) {
			this.gameState.cheatEnd();
		}else if(e.getKeyCode() == KeyEvent.VK_T && ctrl) {
			this.gameState.setTrace(MiscAWT.isShiftDown(e));
		}else {
			this.doKey(e.getKeyCode(), true);
		}
	}
	
	@Override public void onKeyUp(final KeyEvent e) {
		final int kc = e.getKeyCode();
		// Pause and escape act on release, so holding the key triggers them once.
		switch(kc) {
			case KeyEvent.VK_P:
			case KeyEvent.VK_PAUSE: {
				this.gameState.togglePause();
			} break;
			
			case KeyEvent.VK_ESCAPE: {
				this.gameState.setAFG(true);
				this.uif.onAFG();
			} break;
			
			default: this.doKey(kc, false); break;
		}
	}
	
	@SuppressWarnings("FallThrough")
	private void doKey(final int kc, final boolean down) {
		// Keys with no mapping keep -1 and are ignored.
		int key = -1;
		Settings.Control ctrls = null;
		
		switch(kc) {
			case KeyEvent.VK_LEFT: ctrls = Settings.Control.Arrows; key = GameState.KEY_LEFT; break;
			case KeyEvent.VK_A:    ctrls = Settings.Control.WASD;   key = GameState.KEY_LEFT; break;
			
			case KeyEvent.VK_RIGHT: ctrls = Settings.Control.Arrows; key = GameState.KEY_RIGHT; break;
			case KeyEvent.VK_D:     ctrls = Settings.Control.WASD; key = GameState.KEY_RIGHT; break;
			
			case KeyEvent.VK_SPACE:
			case KeyEvent.VK_Q:
			case KeyEvent.VK_TAB:   ctrls = Settings.Control.WASD; key = GameState.KEY_SHOOT;  break;
			case KeyEvent.VK_ENTER: ctrls = Settings.Control.Arrows;   key = GameState.KEY_SHOOT;  break;
			
			case KeyEvent.VK_DOWN: ctrls = Settings.Control.Arrows; key = GameState.KEY_DOWN; break;
			case KeyEvent.VK_S:    ctrls = Settings.Control.WASD; key = GameState.KEY_DOWN; break;
			
			case KeyEvent.VK_UP: ctrls = Settings.Control.Arrows; key = GameState.KEY_UP; break;
			case KeyEvent.VK_W:  ctrls = Settings.Control.WASD; key = GameState.KEY_UP; break;
		}
		
		if(key != -1) {
			if(down) this.gameState.setKey(key, ctrls);
			else this.gameState.unsetKey(key, ctrls);
			
			// A shoot key also presses or releases the key index right after KEY_SHOOT, so both
			// follow the keyboard together.
			if(key == GameState.KEY_SHOOT) {
				if(down) this.gameState.setKey(key + 1, ctrls);
				else this.gameState.unsetKey(key + 1, ctrls);
			}
		}
	}

	@Override
	public void init() {
		final Settings settings = this.uif.Game.Settings;
		this.gameState = this.uif.Game.getGameState();
		this.gameState.reinit();
		
		this.drawScreen.setRenderSource(this.gameState);
		
		// Read once per init, so a changed setting takes effect on the next init.
		this.clickSwap = settings.clickSwap;
		
		this.drawScreen.setAntialiasing(settings.antialiasing);
	}
	
	@Override
	public void reset() {
		super.reset();
		// Clears held keys so no direction or shot stays active after a reset.
		this.gameState.resetKeys();
	}
	
	@Override
	public void tick(final boolean render) {
		// Repaints only on frames meant to render; other ticks draw nothing.
		if(render) this.repaint();
	}
	
	public void onResize(final Dimension dimension) {
		final double maxWidth = dimension.width;
		final double maxHeight = dimension.height;
		
		// Fits the width first and falls back to fitting the height; for a 800×600 base in a
		// 1600×900 window the width gives 2, the height would be 1200, so the scale becomes 1.5.
		double scale = maxWidth / this.wpos_size.width;
		double wouldBeHeight = this.wpos_size.height * scale;
		
		if(wouldBeHeight > maxHeight) {
			scale = maxHeight / this.wpos_size.height;
		}
		
		// Without the zoom setting the game is never enlarged above its base size.
		if(scale > 1 && !this.uif.Game.Settings.zoom) scale = 1;
		
		final int imgW = (int) (this.wpos_size.width * scale);
		final int imgH = (int) (this.wpos_size.height * scale);
		
		this.setSize(imgW, imgH);
		this.setSizes();
		
		// Resizing can happen before init has set gameState.
		if(this.gameState != null) this.gameState.setScale(scale);

	}
}
