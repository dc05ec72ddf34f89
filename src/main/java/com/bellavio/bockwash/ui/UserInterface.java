package com.bellavio.bockwash.ui;

import com.bellavio.bockwash.BockWash;
import com.bellavio.bockwash.GameMode;
import com.bellavio.bockwash.MediaLib;
import com.bellavio.bockwash.ui.screens.Screen;
import com.bellavio.bockwash.ui.screens.ScreenAchievements;
import com.bellavio.bockwash.ui.screens.ScreenGameOver;
import com.bellavio.bockwash.ui.screens.ScreenHelp;
import com.bellavio.bockwash.ui.screens.ScreenIngame;
import com.bellavio.bockwash.ui.screens.ScreenLeaderboards;
import com.bellavio.bockwash.ui.screens.ScreenLoad;
import com.bellavio.bockwash.ui.screens.ScreenMainMenu;
import com.bellavio.helpers.game.ITickable;
import com.bellavio.helpers.ui.awt.ErrorScreen;
import com.bellavio.iogame.achievements.awt.AchievementPopup;
import com.bellavio.iogame.ui.awt.GenericWindow;
import com.bellavio.iogame.ui.awt.IWindowModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.File;

import javax.swing.JPanel;

/**
 * Manages the app's user interface
 */
public final class UserInterface
{

	/**
	 * Preferred size of the content panel and the initial window size.
	 */
	public static final int APP_WIDTH = 1200;
	public static final int APP_HEIGHT = 700;

	private static final Color COL_UP = new Color(230, 230, 255);
	private static final Color COL_DOWN = new Color(30, 30, 30);

	public final BockWash Game;

	public final GenericWindow Window;
	private final Content content;
	
	private Screen currentScreen;
	
	private final ScreenLoad screenLoad;
	private ScreenMainMenu screenMainMenu;
	private ScreenIngame screenIngame;
	private ScreenGameOver screenGAOV;
	private ScreenLeaderboards screenLB;
	private ScreenHelp screenHelp;
	private ScreenAchievements screenAchievements;

	private ITickable achievementPopupTickable;

	private final JPanel glassPane;

	/**
	 * Screenshots are refused (null path) until startUI has been called.
	 */
	private boolean _uiActive;
	
	public UserInterface(BockWash game)
	{
		Game = game;
		
		screenLoad = new ScreenLoad(this);

		IWindowModel model = new IWindowModel()
		{
			@Override
			public File onTakeScreenshot()
			{
				// Returning null means no screenshot location is given.
				return _uiActive ? Game.Settings.getScreenshotsPath() : null;
			}

			@Override
			public void onClose()
			{
				// Order on close: shut down the game, stop looping sounds, then reset the current
				// screen and empty the content panel.
				Game.shutDown();
				MediaLib.stopLoops();
				setScreen(null);
			}
		};

		// content must exist before the first setScreen, because setScreen calls
		// content.onSetScreen.
		content = new Content();
		// Window is still null at this point, so onResize skips the redraw.
		setScreen(screenLoad);
		
		Window = new GenericWindow("", content, model, new Dimension(APP_WIDTH, APP_HEIGHT));

		game.Saving.bind((saving) -> Window.Frame.setTitle(saving ? "BockWash (saving)" : "BockWash"));
		
		glassPane = new JPanel(null);
		glassPane.setOpaque(false);

		Window.Frame.setGlassPane(glassPane);
		// The glass pane stays hidden until the achievement popup hands over a tickable. tick()
		// hides it again when that tickable returns false.
		glassPane.setVisible(false);
		
		AchievementPopup popup = new AchievementPopup((tickable) ->
		{
			achievementPopupTickable = tickable;
			glassPane.setVisible(true);
		}, game.getAchievementsMgr(), game.Localizer);

		glassPane.add(popup);
	}

	public void startUI()
	{
		_uiActive = true;
	}

	public void onImportantLoaded(MediaLib.LoadImportantResult result)
	{
		Window.Frame.setIconImage(result.Icon);
		screenLoad.onImportantLoaded(result.FontLoading);
	}

	public void onLoaded()
	{
		// The other screens are created only here, so before onLoaded only the load screen can be
		// shown and screenIngame is null.
		screenMainMenu = new ScreenMainMenu(this);
		screenIngame = new ScreenIngame(this);
		screenGAOV = new ScreenGameOver(this);
		screenLB = new ScreenLeaderboards(this);
		screenHelp = new ScreenHelp(this);
		screenAchievements = new ScreenAchievements(this);
		setScreen(screenMainMenu);

		content.addComponentListener(new ComponentAdapter()
		{
			private boolean changingSize = false;

			@Override
			public void componentResized(ComponentEvent e)
			{
				// resize can cause another resize event while it runs. The flag drops that nested
				// event so resize does not call itself.
				if(changingSize)
				{
					return;
				}

				changingSize = true;
				resize();
				changingSize = false;
			}
		});
		
		// Applies the current size once, since no resize event may come for it.
		resize();
	}

	private void resize()
	{
		onResize(content.getSize());
	}

	private void onResize(Dimension size)
	{
		// null until onLoaded has created the in-game screen.
		if(screenIngame != null)
		{
			screenIngame.onResize(size);
		}

		if(Window != null)
		{
			Window.redraw();
		}
	}

	public void onUpdateFound(String version, String message)
	{
		screenMainMenu.onUpdateFound(version, message);
	}
	
	/**
	 * Main content of the app's GUI
	 */
	private final class Content extends JPanel
	{
		
		/**
		 * Serial ID
		 */
		private static final long serialVersionUID = 1L;
		
		Content()
		{
			super(new GridBagLayout());
			
			setPreferredSize(new Dimension(APP_WIDTH, APP_HEIGHT));

			addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					if(currentScreen != null)
					{
						currentScreen.onMouseDown(convertME(e));
					}
				}

				@Override
				public void mouseReleased(MouseEvent e)
				{
					if(currentScreen != null)
					{
						currentScreen.onMouseUp(convertME(e));
					}
				}
			});
			
			addMouseMotionListener(new MouseMotionListener()
			{
				@Override
				public void mouseDragged(MouseEvent e)
				{
					if(currentScreen != null)
					{
						currentScreen.onMouseDragged(convertME(e));
					}
				}

				@Override
				public void mouseMoved(MouseEvent e)
				{
					if(currentScreen != null)
					{
						currentScreen.onMouseMoved(convertME(e));
					}
				}
			});
			
			addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyReleased(KeyEvent e)
				{
					if(currentScreen != null)
					{
						currentScreen.onKeyUp(e);
					}
				}
			});
		}
		
		protected MouseEvent convertME(MouseEvent old)
		{
			// Shifts the event into the current screen's coordinates. The same event object is
			// changed and returned. Callers check currentScreen for null first.
			Point point = currentScreen.getLocation(null);
			old.translatePoint(-point.x, -point.y);
			return old;
		}
		
		public void onSetScreen()
		{
			removeAll();
			if(currentScreen != null)
			{
				add(currentScreen);
			}
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			int width = getWidth();
			int height = getHeight();

			Graphics2D g2d = (Graphics2D)g;
			
			// Vertical gradient, from COL_UP at the top to COL_DOWN at the bottom.
			g2d.setPaint(new GradientPaint(width * 0.5f, 0, COL_UP, width * 0.5f, height, COL_DOWN));
			g2d.fillRect(0, 0, width, height);

			if(currentScreen == null)
			{
				return;
			}

			g2d.setColor(Color.BLACK);
			
			int cWidth = currentScreen.getWidth();
			int cHeight = currentScreen.getHeight();

			// Black 5 px frame around the screen, which the GridBagLayout centres. E.g. width 1300
			// and cWidth 1200 give x 45 and a frame width of 1210.
			g2d.fillRect(((width - cWidth) / 2) - 5, ((height - cHeight) / 2) - 5, cWidth + 10, cHeight + 10);
		}
	}
	
	/**
	 * Set the current screen
	 * @param screen The screen to set
	 */
	private void setScreen(Screen screen)
	{
		// The old screen is reset before the new one is added, initialised, resized and given
		// focus.
		if(currentScreen != null)
		{
			currentScreen.reset();
		}
		
		currentScreen = screen;
		
		content.onSetScreen();
		
		if(currentScreen != null)
		{
			currentScreen.init();
		}
		// Runs after init so the new screen gets the current size.
		resize();
		
		if(currentScreen != null)
		{
			currentScreen.requestFocusInWindow();
		}
	}
	
	/**
	 * Start a new game in the given mode
	 * @param gm The mode to start the game in
	 */
	public void startGame(GameMode gm)
	{
		Game.newGame(gm);
		// The game is created before the in-game screen is shown, and the state is told it is done
		// preparing only after the screen is set.
		setScreen(screenIngame);
		Game.getGameState().donePrepareNowPlz();
		screenIngame.repaint();
	}

	public void tick(boolean tickGame)
	{
		if(currentScreen != null)
		{
			currentScreen.tick(tickGame);
		}

		// A tickable that returns false has finished. Drop it and hide the glass pane.
		if(achievementPopupTickable != null && !achievementPopupTickable.tick())
		{
			achievementPopupTickable = null;
			glassPane.setVisible(false);
		}
	}

	/**
	 * Called when an error or exception is caught
	 * @param t The object which holds the details of the error
	 */
	public void onError(Throwable t)
	{
		// content is null only if this runs before the constructor has assigned it.
		if(content != null)
		{
			ErrorScreen.show(content, t, Game.getFullName());
		}
	}
	
	/**
	 * Called when a game of BockWash ends
	 * @param mode The GameMode that the game was in
	 * @param primaryScore The primary score achieved in this game
	 * @param secondaryScore The secondary score achieved in this game
	 * @param training Whether the game was a training game
	 */
	public void onGameOver(GameMode mode, int primaryScore, int secondaryScore, boolean training)
	{
		// The game is killed before the results screen is shown. setInfo runs after setScreen, so
		// init has already run.
		Game.killGame();
		setScreen(screenGAOV);
		screenGAOV.setInfo(mode, primaryScore, secondaryScore, training);
	}
	
	/**
	 * To the main menu
	 */
	public void toMM()
	{
		setScreen(screenMainMenu);
	}
	
	/**
	 * To the options menu
	 */
	public void onAFG()
	{
		setScreen(screenMainMenu);
		screenMainMenu.toOptions();
	}
	
	/**
	 * Back to the game from the options menu
	 */
	public void backToGame()
	{
		// Settings are reloaded before returning, so changes from the options menu apply to the
		// running game.
		Game.reloadSettings();
		setScreen(screenIngame);
		Game.getGameState().setAFG(false);
	}
	
	/**
	 * To the leaderboards
	 */
	public void toLeaderboards()
	{
		setScreen(screenLB);
	}
	
	/**
	 * To the help screen
	 */
	public void toHelp()
	{
		setScreen(screenHelp);
	}
	
	/**
	 * To the achievements menu
	 */
	public void toAchievements()
	{
		setScreen(screenAchievements);
	}
	
	/**
	 * Show the leaderboards after a game
	 * @param mode The mode that was played in
	 * @param idxLocal The index of the local leaderboards the user's score was placed in
	 * @param idxInet The index of the inet leaderboards the user's score was placed in
	 */
	public void afterGame(GameMode.Info mode, int idxLocal, int idxInet)
	{
		toLeaderboards();
		// Runs after setScreen, so the screen's init has already run when the placement indices
		// are passed.
		screenLB.afterGame(mode, idxLocal, idxInet);
	}

}
