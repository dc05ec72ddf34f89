/*
 * Shows the help screen as six localized pages, one at a time, inside an overlay panel with a
 * title, a page counter, back, previous and next buttons. Each Page paints a title and then calls
 * a drawer that places images and localized text lines at fixed positions. The drawer is rebuilt
 * whenever the localization changes, so the text always comes from the current language. Moving to
 * another page changes the page index and then calls makePage, which swaps the visible Page and
 * updates the buttons and counter. init returns to the first page each time the screen is shown.
 */
package com.bellavio.bockwash.ui.screens;

import com.bellavio.bockwash.MediaLib;
import com.bellavio.bockwash.ui.GameButton;
import com.bellavio.bockwash.ui.OverlayPanel;
import com.bellavio.bockwash.ui.UserInterface;
import com.bellavio.helpers.localizer.ILocalizer;
import com.bellavio.helpers.localizer.MiscTranslator;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ScreenHelp extends Screen {
	private static final long serialVersionUID = 1L;
	private final OverlayPanel panel;
	private final GameButton buttonBack, buttonNext, buttonPrev;
	private final JLabel labelPage;
	
	/**
	 * Holds the pages in display order; its length sets the page count shown in the counter and
	 * the limit of the next button.
	 */
	private final Page[] pages = new Page[6];
	private int page;
	
	/**
	 * Draws a page body from two groups of text lines, each already split into single lines.
	 */
	@FunctionalInterface
	private static interface HelpDrawer {
		void draw(Graphics2D g, String[] details1, String[] details2);
	}
	
	
	private static final class Page extends JPanel {
		private static final long serialVersionUID = 1L;
		
		private String title;
		/**
		 * Is replaced, never mutated, on each localization change, so painting uses the line
		 * arrays captured for the current language.
		 */
		private Consumer<Graphics2D> helpDrawer;
		
		private Page(final ILocalizer localizer, final String name, final HelpDrawer helpDetailsDrawer) {
			// Positions the page below the screen title and above the page counter inside the
			// overlay panel.
			this.setBounds(10, 80, 380, 340);
			this.setFont(MediaLib.Fonts.UI);
			
			localizer.bind("_Help_" + name + "_Title", x -> this.title = x);
			
			localizer.eventLocalizationChanged().bind(() -> {
				// The pipe is escaped because split takes a regular expression; "a|b|c" becomes
				// three lines.
				final String[] details1 = localizer.translate("_Help_" + name + "_1").split("\\|");
				final String[] details2 = localizer.translate("_Help_" + name + "_2").split("\\|");
				
				this.helpDrawer = x -> helpDetailsDrawer.draw(x, details1, details2);
			});
		}
		
		
		@Override
		protected void paintComponent(final Graphics graphics) {
			final Graphics2D g = (Graphics2D) graphics;
			
			MiscAWT.setAA(g);
			g.setColor(Color.BLACK);
			g.setFont(MediaLib.Fonts.Message);
			// Centres the title across the full 380-pixel page width, near the top.
			MiscAWT.drawCenteredString(this.title, 0, 10, 380, 10, g);
			g.setFont(MediaLib.Fonts.UI);
			
			this.helpDrawer.accept(g);
		}
	}
	
	
	/**
	 * Draws one string per line, moving down 23 pixels each time; for ty 70 and three strings the
	 * baselines are 70, 93 and 116.
	 */
	private static void drawStrings(final Graphics2D g, final int tx, int ty, final String[] strings) {
		for(int i = 0; i < strings.length; i++) { g.drawString(strings[i], tx, ty); ty += 23; }
	}

	private void drawMovement(final Graphics2D g, final String[] details1, final String[] details2) {
		g.drawImage(MediaLib.Img.helpMum1, 86, 120, null);
		g.drawImage(MediaLib.Img.helpControls[6], 0, 50, null);
		g.drawImage(MediaLib.Img.helpControls[0], 0, 240, null);
		g.drawImage(MediaLib.Img.helpControls[2], 250, 240, null);
		drawStrings(g, 130, 70, details1);
	}
	
	private void drawControl(final Graphics2D g, final String[] details1, final String[] details2) {
		g.drawImage(MediaLib.Img.helpMum2, 68, 109, null);
		g.drawImage(MediaLib.Img.helpMousebtn, 5, 51, null);
		g.drawImage(MediaLib.Img.helpControls[3], 0, 185, null);
		g.drawImage(MediaLib.Img.helpControls[1], 0, 230, null);
		g.drawImage(MediaLib.Img.helpControls[4], 0, 260, null);
		g.drawImage(MediaLib.Img.helpControls[5], 250, 230, null);
		drawStrings(g, 130, 70, details1);
	}
	
	private void drawBirds(final Graphics2D g, final String[] details1, final String[] details2) {
		g.drawImage(MediaLib.Img.helpVogel1, 0, 50, null);
		g.drawImage(MediaLib.Img.helpVogel2, 221, 180, null);
		drawStrings(g, 140, 70, details1);
		drawStrings(g, 10, 240, details2);
	}
	
	private void drawWashing(final Graphics2D g, final String[] details1, final String[] details2) {
		g.drawImage(MediaLib.Img.helpBockel1, 0, 50, null);
		g.drawImage(MediaLib.Img.helpBockel2, 135, 195, null);
		drawStrings(g, 170, 70, details1);
		drawStrings(g, 20, 270, details2);
	}
	
	private void drawGardenHose(final Graphics2D g, final String[] details1, final String[] details2) {
		g.drawImage(MediaLib.Img.helpVogel3, 241, 50, null);
		g.drawImage(MediaLib.Img.helpBockels2, 0, 190, null);
		drawStrings(g, 10, 70, details1);
	}
	
	private void drawPoints(final Graphics2D g, final String[] details1, final String[] details2) {
		g.drawImage(MediaLib.Img.helpPunkte1, 150, 50, null);
		g.drawImage(MediaLib.Img.helpPunkte2, 10, 130, null);
		g.drawImage(MediaLib.Img.helpPunkte3, 195, 230, null);
		
		// Text starts lower and further right than on the other pages so it sits beside the first
		// points image.
		drawStrings(g, 170, 155, details1);
	}
	

	@Override
	protected void paintComponent(final Graphics g) {
		g.drawImage(MediaLib.Img.splash, 0, 0, null);
	}
	
	public void makePage() {
		// Hides previous on the first page and next on the last, so page stays within 0 to
		// pages.length-1.
		this.buttonPrev.setVisible(this.page > 0);
		this.buttonNext.setVisible(this.page < this.pages.length-1);
		// For index 0 of six pages the counter reads the translated word followed by "1 / 6".
		this.labelPage.setText(this.localizer.translate("_Help_Page") + " " + (this.page+1) + " / " + this.pages.length);
		
		// Removing every page, not just the last shown one, leaves only the current page attached
		// whatever came before.
		for(int i = 0; i < this.pages.length; i++) this.panel.remove(this.pages[i]);
		this.panel.add(this.pages[this.page]);
		
		// Revalidate and repaint are needed so Swing lays out and draws the new child after the
		// swap.
		this.revalidate();
		this.repaint();
	}
	
	public ScreenHelp(final UserInterface ui) {
		super(ui);
		
		this.panel = new OverlayPanel(ScreenMainMenu.OverlayPanelNormal, 400, 50, 400, 600);
		this.add(this.panel);
		
		final JLabel labelTitel = MiscTranslator.createJLabel(this.localizer, "_Help_Title");
		labelTitel.setForeground(new Color(0, 0, 200));
		labelTitel.setHorizontalAlignment(SwingConstants.CENTER);
		labelTitel.setFont(MediaLib.Fonts.Title);
		labelTitel.setBounds(0, 20, 400, 60);
		
		this.labelPage = new JLabel("");
		this.labelPage.setForeground(Color.BLACK);
		this.labelPage.setHorizontalAlignment(SwingConstants.CENTER);
		this.labelPage.setFont(MediaLib.Fonts.UI);
		this.labelPage.setBounds(100, 440, 200, 50);
		
		// Returns to the main menu through the UI's toMM action.
		this.buttonBack = new GameButton(this.localizer, "_Help_Back", 20, 510, 360, 70, this.uif::toMM);
		this.buttonPrev = new GameButton("«", 20, 440, 70, 50, () -> { this.page--; this.makePage(); });
		// Reaching the last page counts as having read the help, so the settings are told before
		// the page is rebuilt.
		this.buttonNext = new GameButton("»", 310, 440, 70, 50, () -> { this.page++; if(page == pages.length-1) this.uif.Game.Settings.trySetHelpRead(); this.makePage(); });
		
		this.panel.add(labelTitel);
		this.panel.add(this.buttonBack);
		this.panel.add(this.buttonNext);
		this.panel.add(this.buttonPrev);
		this.panel.add(this.labelPage);
		
		// The names build the localization keys "_Help_<name>_Title", "_Help_<name>_1" and
		// "_Help_<name>_2".
		this.pages[0] = new Page(this.localizer, "Movement", this::drawMovement);
		this.pages[1] = new Page(this.localizer, "Shoot", this::drawControl);
		this.pages[2] = new Page(this.localizer, "Birds", this::drawBirds);
		this.pages[3] = new Page(this.localizer, "Washing", this::drawWashing);
		this.pages[4] = new Page(this.localizer, "GardenHose", this::drawGardenHose);
		this.pages[5] = new Page(this.localizer, "Points", this::drawPoints);
	}
	
	@Override
	public void init() {
		// Always starts at the first page, whichever page was open when the screen was left.
		this.page = 0;
		this.makePage();
	}
}
