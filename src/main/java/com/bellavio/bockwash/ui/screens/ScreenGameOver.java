/*
 * Shows the result of a finished game and lets the player submit it. setInfo stores the mode,
 * score, secondary score and training flag and fills the labels for that mode. init clears the
 * submission state and loads the saved name and upload choice from Settings. Both must run before
 * OK is pressed, because the button action reads those fields. OK saves the score locally once,
 * then either starts an asynchronous upload, whose outcome arrives in onUploadDone, or goes
 * straight to the leaderboard via goToLBScreen. In training, OK just returns to the main menu.
 */
package com.bellavio.bockwash.ui.screens;

import com.bellavio.bockwash.BockWash;
import com.bellavio.bockwash.GameMode;
import com.bellavio.bockwash.LeaderboardMgr;
import com.bellavio.bockwash.MediaLib;
import com.bellavio.bockwash.Settings;
import com.bellavio.bockwash.ui.GameButton;
import com.bellavio.bockwash.ui.GameUI;
import com.bellavio.bockwash.ui.NoDotLabel;
import com.bellavio.bockwash.ui.OverlayPanel;
import com.bellavio.bockwash.ui.ShadowLabel;
import com.bellavio.bockwash.ui.TextInput;
import com.bellavio.bockwash.ui.UserInterface;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.binding.MyBoolObservable;
import com.bellavio.helpers.localizer.LocalizedString;
import com.bellavio.helpers.localizer.MiscTranslator;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class ScreenGameOver extends Screen
{
	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	private static final Color COLOR_RED = new Color(204, 0, 0);
	private static final Color COLOR_YELLOW = new Color(204, 153, 0);
	private static final Color COLOR_GREEN = new Color(0, 150, 0);

	/**
	 * labelYourName and labelTrainingComplete share the spot at y=250; setInfo shows only one of
	 * them.
	 */
	private final JLabel labelYourName, labelName, labelMission, labelScore, labelScoreVal, labelSec, labelSecVal, labelUpload, labelTrainingComplete;
	private final GameButton buttonOK;
	private final TextInput inputName;
	private final JCheckBox boxUpload;
	/**
	 * This flag drives the OK button text through the binding below: false gives key "_GAOV_OK",
	 * true gives "_GAOV_Retry".
	 */
	private final MyBoolObservable showRetry = new MyBoolObservable(false);

	/**
	 * This guards the local save, so pressing Retry after a failed upload does not store the same
	 * score again; init clears it.
	 */
	private boolean submitted;
	private boolean _training;
	/**
	 * idxLocal comes from the local submit, idxInet from the upload result or -1 when the upload
	 * is skipped or fails; both go to afterGame.
	 */
	private int _score, _secScore, idxLocal, idxInet;
	private GameMode _gameMode;

	public ScreenGameOver(UserInterface ui)
	{
		super(ui);

		OverlayPanel op = new OverlayPanel(ScreenMainMenu.OverlayPanelLight, 350, 150, 500, 400);

		labelName = new ShadowLabel();
		labelName.setForeground(new Color(30, 100, 10));
		labelName.setFont(MediaLib.Fonts.GAOVTitle);
		labelName.setBounds(0, 20, 500, 60);

		labelMission = new ShadowLabel();
		labelMission.setForeground(new Color(40, 0, 70));
		labelMission.setFont(MediaLib.Fonts.Mission);
		labelMission.setBounds(0, 80, 500, 40);

		labelScore = new NoDotLabel(0, 0);
		labelScore.setForeground(new Color(180, 180, 0));
		labelScore.setFont(MediaLib.Fonts.Points);
		labelScore.setBounds(30, 140, 175, 40);

		labelScoreVal = new NoDotLabel(-3, 0);
		labelScoreVal.setForeground(new Color(180, 180, 0));
		labelScoreVal.setHorizontalAlignment(JLabel.RIGHT);
		labelScoreVal.setFont(MediaLib.Fonts.Points);
		labelScoreVal.setBounds(205, 140, 255, 50);

		labelSec = new NoDotLabel(0, 0);
		labelSec.setFont(MediaLib.Fonts.Message);
		labelSec.setBounds(30, 190, 175, 40);

		labelSecVal = new NoDotLabel(-5, 0);
		labelSecVal.setHorizontalAlignment(JLabel.RIGHT);
		labelSecVal.setFont(MediaLib.Fonts.Message);
		labelSecVal.setBounds(205, 190, 255, 40);
		
		labelYourName = MiscTranslator.createJLabel(localizer, "_GAOV_YourName");
		labelYourName.setFont(MediaLib.Fonts.UI);
		labelYourName.setBounds(30, 250, 150, 30);
		op.add(labelYourName);
		
		// This label is wider and taller than the name label, so it fills the name row when
		// training hides that row.
		labelTrainingComplete = MiscTranslator.createJLabel(localizer, "_GAOV_TrainingComplete");
		labelTrainingComplete.setFont(MediaLib.Fonts.UI);
		labelTrainingComplete.setBounds(30, 250, 440, 60);
		labelTrainingComplete.setHorizontalAlignment(JLabel.CENTER);
		labelTrainingComplete.setVerticalAlignment(JLabel.CENTER);
		op.add(labelTrainingComplete);

		inputName = new TextInput("name", 200, 250, 270, 30, 10);
		
		boxUpload = GameUI.createCheckbox(localizer, 30, 280, 240, 30, "_GAOV_UploadHighscore");
		boxUpload.setFont(MediaLib.Fonts.UI);
		
		labelUpload = new JLabel("");
		labelUpload.setBounds(270, 280, 200, 30);
		labelUpload.setFont(MediaLib.Fonts.UI);

		buttonOK = new GameButton("1 buten", 50, 320, 400, 60);
		
		//Action
		buttonOK.addActionListener(evt ->
		{
			if(_training)
				uif.toMM();
			else
			{
				// An empty sanitized name only writes a placeholder into the field; nothing is
				// saved until OK is pressed again.
				String name = Misc.sanitizeName(inputName.getText());
				if(name.isEmpty())
					inputName.setText("Anonym?");
				else
				{
					boolean upload = boxUpload.isSelected();
					//Save to local and save settings
					if(!submitted)
					{
						// The name and upload choice are stored before the score, so they are
						// remembered even if the upload later fails.
						uif.Game.Settings.setSubmitOptions(name, upload);
						idxLocal = uif.Game.getLeaderboardMgr().submitScore(_gameMode, name, _score, _secScore, _training);
						submitted = true;
					}
					
					if(upload)
					{
						//Upload
						buttonOK.setEnabled(false);
						// The button is disabled during the upload so a second click cannot start
						// another upload; only the error path enables it again.
						labelUpload.setForeground(COLOR_YELLOW);
						labelUpload.setText(localizer.translate("_GAOV_Uploading"));
						
						//Upload happening in the bg
						uif.Game.getLeaderboardMgr()
							.uploadScoreAsync(_gameMode, name, _score, _secScore, _training)
							.await(this::onUploadDone);
					}
					else
					{
						//Skip
						idxInet = -1;
						// Declining the upload still reaches the leaderboard, with -1 as the
						// online index.
						goToLBScreen();
					}
				}
			}
		});
		
		//Button text
		LocalizedString strButtonOK = new LocalizedString(localizer, "", buttonOK::setText);
		showRetry.Getter.bind(retry -> strButtonOK.setText("_GAOV_" + (retry ? "Retry" : "OK")));
		
		op.add(buttonOK);
		
		op.add(labelName);
		op.add(labelMission);
		op.add(labelScore);
		op.add(labelScoreVal);
		op.add(labelSec);
		op.add(labelSecVal);
		op.add(inputName);
		op.add(boxUpload);
		op.add(labelUpload);
		this.add(op);
	}
	
	private void onUploadDone(LeaderboardMgr.UploadResult result)
	{
		if(result.Error == null)
		{
			// A successful result keeps the button disabled, unlocks the online achievement when
			// the index is non-negative, and switches screens after a VTask delay of 1.0.
			idxInet = result.Index;
			labelUpload.setForeground(COLOR_GREEN);
			labelUpload.setText(localizer.translate("_GAOV_Success"));
			if(idxInet >= 0)
				uif.Game.getAchievementsMgr().Ach_Onlinewin.unlock();
			
			//Delay and then switch
			VTask.delay(1.0).await(this::goToLBScreen);
		}
		else
		{
			idxInet = -1;
			labelUpload.setForeground(COLOR_RED);
			// The error's string form is appended to a key prefix; for example, an error "Timeout"
			// would translate "_GAOV_Timeout".
			labelUpload.setText(localizer.translate("_GAOV_" + result.Error));
			showRetry.set(true);
			buttonOK.setEnabled(true);
		}
		// The label text and colour just changed, so the panel is laid out and painted again.
		revalidate();
		repaint();
	}
	
	public void goToLBScreen()
	{
		uif.afterGame(_gameMode.Info, idxLocal, idxInet);
	}
	
	@Override
	public void init()
	{
		super.init();
		// A new game must be saved locally again, so the guard is reset here.
		submitted = false;
		
		//Make sure some things get startdata
		Settings settings = uif.Game.Settings;
		inputName.setText(settings.PlayerName);
		boxUpload.setSelected(settings.submitInet);
		labelUpload.setText("");
		showRetry.set(false);
		buttonOK.setEnabled(true);
	}
	
	public void setInfo(GameMode gameMode, int score, int secScore, boolean training)
	{
		_gameMode = gameMode;
		_score = score;
		_secScore = secScore;
		_training = training;
		// Every text starts empty, so a mode that sets nothing (ZEN) leaves its score keys and
		// mission empty.
		String gameName = "", mission = "", strScore = "", strSec = "", strScoreVal = "", strSecVal = "";
		// The coop text becomes a prefix that the mode name is appended to with +=.
		if(gameMode.Coop)
			gameName = localizer.translate("_GAOV_Coop");

		switch(gameMode.Mode)
		{
			case HERDE:
				strScore = "_GAOV_Time";
				strSec = "_GAOV_Points";
				// The score is multiplied by TICKS_PER_SECOND before makeTime, so in this mode it
				// counts seconds; a score of 90 becomes 90 × TICKS_PER_SECOND ticks.
				strScoreVal = uif.Game.makeTime(score * BockWash.TICKS_PER_SECOND);
				strSecVal = "" + secScore;
				gameName += localizer.translate("_GAOV_Herde");
				
				switch(gameMode.Difficulty)
				{
					case EASY:
						mission = "_GAOV_HerdeLamm";
						break;

					case MEDIUM:
						mission = "_GAOV_HerdeNutztier";
						break;

					case HARD:
						mission = "_GAOV_HerdeGrossbock";
						break;

					default:
						break;
				}
				// The key is translated after the switch, so an unmatched difficulty translates
				// the empty key.
				mission = localizer.translate(mission);
				if(gameMode.Hardcore)
					mission += localizer.translate("_GAOV_Hardcore");
				break;
				
			case SALON:
				strScore = "_GAOV_Points";
				strSec = "_GAOV_Washed";
				strScoreVal = "" + score;
				strSecVal = "" + secScore;
				gameName += localizer.translate("_GAOV_Salon");
				
				switch(gameMode.Duration)
				{
					case SHORT:
						mission = "_GAOV_SalonShort";
						break;

					case MEDIUM:
						mission = "_GAOV_SalonMedium";
						break;

					case LONG:
						mission = "_GAOV_SalonLong";
						break;

					default:
						break;
				}
				mission = localizer.translate(mission);
				if(gameMode.Hardcore)
					mission += localizer.translate("_GAOV_Hardcore");
				break;
				
			case ZEN:
				// This name is a literal and is not passed through the localizer.
				gameName += "Zen-Modus";
				break;
				
			case HATSHOT:
				strScore = "_GAOV_Points";
				strSec = "_GAOV_Streak";
				strScoreVal = "" + score;
				strSecVal = "" + secScore;
				gameName += localizer.translate("_GAOV_Styleberatung");
				
				switch(gameMode.Duration)
				{
					case SHORT:
						mission = "_GAOV_StyleberatungShort";
						break;

					case MEDIUM:
						mission = "_GAOV_StyleberatungMedium";
						break;

					case LONG:
						mission = "_GAOV_StyleberatungLong";
						break;

					default:
						break;
				}
				mission = localizer.translate(mission);
				break;
			default:
				// Unknown modes fall back to the enum constant's name.
				gameName += gameMode.Mode.toString();
		}
		
		labelName.setText(gameName);
		labelMission.setText(mission);
		labelScore.setText(localizer.translate(strScore));
		labelScoreVal.setText(strScoreVal);
		labelSec.setText(localizer.translate(strSec));
		labelSecVal.setText(strSecVal);
		inputName.requestFocusInWindow();
		// Training hides the name input, its label and the upload box, which fits the OK action
		// skipping submission in that case.
		labelTrainingComplete.setVisible(training);
		labelYourName.setVisible(!training);
		inputName.setVisible(!training);
		boxUpload.setVisible(!training);
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		// As on the other screens, the game-over image alone is painted as the background, without
		// calling super.
		g.drawImage(MediaLib.Img.gameover, 0, 0, null);
	}
}
