/*
 * Shows the achievement list over the splash image. An overlay panel at 300,50, sized 600x600,
 * uses a BorderLayout with a localized blue title on top, a back button to the main menu at the
 * bottom and an AchievementsView in the centre. The view is built once in the constructor but
 * refilled from the achievements manager on every call to init, so it shows the state at the
 * moment the screen is opened.
 */
package com.bellavio.bockwash.ui.screens;

import com.bellavio.bockwash.MediaLib;
import com.bellavio.bockwash.ui.GameButton;
import com.bellavio.bockwash.ui.OverlayPanel;
import com.bellavio.bockwash.ui.UserInterface;
import com.bellavio.helpers.localizer.MiscTranslator;
import com.bellavio.helpers.ui.awt.UnexpandingPanel;
import com.bellavio.iogame.achievements.awt.AchievementsView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JLabel;

public class ScreenAchievements extends Screen
{
	private static final long serialVersionUID = 1L;
	private final AchievementsView achievementsView;
	
	public ScreenAchievements(UserInterface ui)
	{
		super(ui);
		
		OverlayPanel panel = new OverlayPanel(ScreenMainMenu.OverlayPanelNormal, 300, 50, 600, 600);
		panel.setLayout(new BorderLayout());
		this.add(panel);
		{
			JLabel labelTitel = MiscTranslator.createJLabel(localizer, "_Achievements_Title");
			labelTitel.setForeground(new Color(0, 0, 200));
			labelTitel.setHorizontalAlignment(JLabel.CENTER);
			labelTitel.setFont(MediaLib.Fonts.Title);
			
			//Add it in a phony panel to get the initial implicit preferred size
			UnexpandingPanel titleWrapper = new UnexpandingPanel(labelTitel);
			titleWrapper.setOverrideSize(null, 50);
			panel.add(titleWrapper, BorderLayout.NORTH);
		}
		{
			GameButton buttonBack = new GameButton(
					localizer,
					"_Help_Back",
					uif::toMM);
			panel.add(buttonBack, BorderLayout.SOUTH);
		}
		{
			// The dev-mode flag from the game is handed to the view along with the localizer.
			achievementsView = new AchievementsView(localizer, ui.Game.isDevmode());
			achievementsView.setFont(MediaLib.Fonts.UI);
			panel.add(achievementsView, BorderLayout.CENTER);
		}
	}

	@Override
	public void init()
	{
		super.init();
		// Refilling here rather than in the constructor picks up achievements unlocked since the
		// screen was created.
		achievementsView.fill(uif.Game.getAchievementsMgr().getAll());
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		// Only the splash image is drawn, at the top-left corner, without calling super, so the
		// image alone forms the background behind the overlay.
		g.drawImage(MediaLib.Img.splash, 0, 0, null);
	}
}
