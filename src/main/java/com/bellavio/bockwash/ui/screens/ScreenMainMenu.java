/*
 * Builds and drives the game's main menu screen. A translucent center panel is cleared and
 * refilled by toMenu for each menu state: the main tiles, the mode choice, the difficulty or
 * duration choice, and the settings form. Side panels for the fullscreen toggle, the language
 * flags, a read-me panel and, when reported, an update notice sit around it. One shared
 * ActionListener in the constructor routes clicks by comparing the event source with the button
 * fields. It switches menus, starts games through onPlay, or copies the settings widgets into
 * Settings and saves them when the options menu is left. The menu field is the shared state:
 * getMode derives the game mode from it and the back button uses it to pick its target.
 * checkOptions keeps the two player control boxes from offering the same control and resets
 * controlsReady around its own repopulation.
 */
package com.bellavio.bockwash.ui.screens;

import com.bellavio.bockwash.BockWash;
import com.bellavio.bockwash.GameMode;
import com.bellavio.bockwash.GameMode.EDifficulty;
import com.bellavio.bockwash.GameMode.EDuration;
import com.bellavio.bockwash.GameMode.EMode;
import com.bellavio.bockwash.MediaLib;
import static com.bellavio.bockwash.MediaLib.Fonts;
import static com.bellavio.bockwash.MediaLib.Img;
import com.bellavio.bockwash.Settings;
import com.bellavio.bockwash.Settings.Control;
import com.bellavio.bockwash.ui.Fieldset;
import com.bellavio.bockwash.ui.GameButton;
import com.bellavio.bockwash.ui.GameUI;
import com.bellavio.bockwash.ui.OverlayPanel;
import com.bellavio.bockwash.ui.ReadMeOverlayPanel;
import com.bellavio.bockwash.ui.ShadowLabel;
import com.bellavio.bockwash.ui.UserInterface;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.audio.SimpleSound;
import com.bellavio.helpers.datasource.Resource;
import com.bellavio.helpers.localizer.ILocalizer;
import com.bellavio.helpers.localizer.Language;
import com.bellavio.helpers.localizer.LocalizedString;
import com.bellavio.helpers.localizer.MiscTranslator;
import com.bellavio.helpers.ui.awt.MiscAWT;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Screen subclass whose background is the splash image drawn in paintComponent; every widget is
 * placed with absolute bounds on top of it.
 */
public class ScreenMainMenu extends Screen {

    //static setup
    private static final long serialVersionUID = 1L;

    /**
     * Language ids looked up through the localizer to build one flag button each, placed 60 px
     * apart from x 50; the array order sets the button order.
     */
    private static final String[] SupportedLanguages = {"german", "english"};

    //static colors
    public static final Color OverlayPanelLight = new Color(255, 255, 255, 150), OverlayPanelNormal = new Color(255, 255, 255, 200);

    /**
     * Selects what toMenu puts into the center panel; HERDE, SALON, ZEN and HATSHOT also map to a
     * game mode in getMode.
     */
    private static enum Menu {MAIN, MODES, OPTIONS, HERDE, SALON, ZEN, HATSHOT}

    /**
     * Pairs a control scheme with a display name; toString returns that name, which is what the
     * JComboBox shows for each item.
     */
    private static class CtrlID {
        public String Name;

        public final Control Control;

        /**
         * The binding callback rewrites Name whenever the translation changes, so combo items
         * relabel after a language switch without being rebuilt.
         */
        CtrlID(ILocalizer translator, String name, Control control) {
            translator.bind(name, x -> Name = x);
            this.Control = control;
        }

        @Override
        public String toString() {
            return Name;
        }
    }

    //fields: instances
    private CtrlID[] CONTROLS = new CtrlID[]{
            new CtrlID(localizer, "_Settings_Mouse", Control.Mouse),
            new CtrlID(localizer, "_Settings_WASDQ", Control.WASD),
            new CtrlID(localizer, "_Settings_Arrows", Control.Arrows)
    };

    //fields: state
    private Menu menu = Menu.MAIN;

    //fields: UI
    private JLabel labelTitel, labelCredits, labelMP3, labelHardcore;
    /**
     * Shows the current default language's uiName property, or "?" when the language has none.
     */
    private JLabel labelLanguage;

    private JPanel panelOptions;

    /**
     * Cleared and refilled on every toMenu call; the credits and title labels are re-added first
     * each time.
     */
    private OverlayPanel panel;
    /**
     * Visible only on the main menu while helpRead is false; it is ticked every frame from tick.
     */
    private ReadMeOverlayPanel readMePanel;

    private GameButton buttonHerde, buttonSalon, buttonHatshot, buttonZen;
    private GameButton buttonHelp, buttonOptions, buttonBack, buttonEasy, buttonMedium, buttonHard, buttonShort, buttonMed, buttonLong;
    private GameButton buttonScreenshots;
    private GameButton buttonSP, buttonCoop;
    private GameButton buttonLeaderboards;
    private GameButton buttonAchievements;
    /**
     * Used instead of buttonBack only when options were opened through toOptions; both share
     * buttonBack's row.
     */
    private GameButton buttonBack2Game, buttonQuitGame;

    /**
     * Both boxes draw from the same CONTROLS items; checkOptions refills each with the controls
     * the other player has not taken.
     */
    private JComboBox<CtrlID> menuControl1, menuControl2;
    private JCheckBox boxFPSDynamic, boxDrawFPS, boxTranslucency, boxSlideFX, boxClickSwap, boxHardcore, boxTraining, boxOpenGL, boxZoom;
    private JSlider sliderFPS;
    private JSlider sliderParticles;
    private JSlider sliderVolumeMusic, sliderVolumeSFX;

    /**
     * coopMode is set by the Singleplayer and Coop tiles and read by the mode menu and onPlay;
     * controlsReady gates the combo listener; afgMode is set by toOptions and cleared by init and
     * by quitting.
     */
    private boolean coopMode, controlsReady, afgMode;

    /**
     * Icons for the label beside the hardcore box, swapped as the box is toggled.
     */
    private ImageIcon hciconOn, hciconOff;

    //fields: localized strings
    private final LocalizedString strLabelTitle, strLabelCredits;

    //ctor
    public ScreenMainMenu(UserInterface ui) {
        // Instance field initializers such as CONTROLS run only after this call returns, so they
        // see the localizer state that the superclass set up.
        super(ui);

        //build UI
        ActionListener al = evt -> {
            // Branches compare the source by identity, and every path falls through to
            // checkOptions so the combo boxes and the FPS slider follow the latest change.
            Object source = evt.getSource();
            if (source == buttonHerde) {
                toMenu(Menu.HERDE);
            } else if (source == buttonSP) {
                coopMode = false;
                toMenu(Menu.MODES);
            } else if (source == buttonCoop) {
                coopMode = true;
                toMenu(Menu.MODES);
            } else if (source == buttonSalon) {
                toMenu(Menu.SALON);
            } else if (source == buttonZen) {
                // Zen skips any submenu and starts straight away with medium difficulty, infinite
                // duration, no coop, no hardcore and no training.
                onPlay(EMode.ZEN, EDifficulty.MEDIUM, EDuration.INFINITE, false, false, false);
            } else if (source == buttonHatshot) {
                toMenu(Menu.HATSHOT);
            } else if (source == buttonOptions) {
                toMenu(Menu.OPTIONS);
            } else if (source == boxHardcore || source == boxTraining) {
                repaint();
            } else if (source == buttonBack || source == buttonBack2Game || source == buttonQuitGame) {
                // Quitting ends the running game and clears afgMode, so a later visit to options
                // shows the plain back button again.
                if (source == buttonQuitGame) {
                    afgMode = false;
                    uif.Game.killGame();
                }

                // Widget values are copied into Settings and saved only when options are left
                // through one of these buttons; the volume sliders already applied their values
                // live via their change listeners.
                if (menu == Menu.OPTIONS) {
                    Settings settings = uif.Game.Settings;
                    settings.control1 = ((CtrlID) menuControl1.getSelectedItem()).Control;
                    settings.control2 = ((CtrlID) menuControl2.getSelectedItem()).Control;
                    settings.fpsDynamic = boxFPSDynamic.isSelected();
                    settings.frameskipIndex = sliderFPS.getValue();
                    settings.showFPS = boxDrawFPS.isSelected();
                    settings.slideFX = boxSlideFX.isSelected();
                    settings.translucency = boxTranslucency.isSelected();
                    settings.particles = sliderParticles.getValue();
                    settings.volumeMusic = sliderVolumeMusic.getValue();
                    settings.volumeSFX = sliderVolumeSFX.getValue();
                    settings.clickSwap = boxClickSwap.isSelected();
                    settings.ForceOpenGL = boxOpenGL.isSelected();
                    settings.zoom = boxZoom.isSelected();
                    settings.save();
                }

                // Back to game leaves this screen; back from a mode submenu returns to the mode
                // list; from the mode list or options it returns to the main menu.
                if (source == buttonBack2Game) {
                    uif.backToGame();
                } else if (menu == Menu.HATSHOT || menu == Menu.ZEN || menu == Menu.HERDE || menu == Menu.SALON) {
                    toMenu(Menu.MODES);
                } else {
                    toMenu(Menu.MAIN);
                }
            } else if (source == buttonEasy) {
                onPlay(EDifficulty.EASY, EDuration.INFINITE);
            } else if (source == buttonMedium) {
                onPlay(EDifficulty.MEDIUM, EDuration.INFINITE);
            } else if (source == buttonHard) {
                onPlay(EDifficulty.HARD, EDuration.INFINITE);
            } else if (source == buttonShort) {
                onPlay(EDifficulty.MEDIUM, EDuration.SHORT);
            } else if (source == buttonMed) {
                onPlay(EDifficulty.MEDIUM, EDuration.MEDIUM);
            } else if (source == buttonLong) {
                onPlay(EDifficulty.MEDIUM, EDuration.LONG);
            } else if (source == buttonScreenshots) {
                try {
                    // Opens the screenshots folder with the system file browser; a failure is only
                    // printed.
                    Desktop.getDesktop().open(uif.Game.Settings.getScreenshotsPath());
                } catch (IllegalArgumentException | IOException | UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            checkOptions();
        };

        // Center column 400 px wide starting at x 400 and 20 px from the top, 660 px tall.
        this.panel = new OverlayPanel(OverlayPanelNormal, 400, 20, 400, 660);
        this.readMePanel = new ReadMeOverlayPanel(localizer);
        // Added before panel, so it has the lower z-order index and Swing paints it above panel
        // where they overlap.
        this.add(this.readMePanel);
        // Hidden from the start once the help has been read; toMenu re-evaluates this on every
        // menu change.
        if (uif.Game.Settings.helpRead) {
            this.readMePanel.setVisible(false);
        }
        this.add(this.panel);

        //static title etc
        labelTitel = new JLabel("");
        labelTitel.setForeground(new Color(0, 0, 200));
        labelTitel.setHorizontalAlignment(SwingConstants.CENTER);
        labelTitel.setFont(Fonts.Title);
        labelTitel.setBounds(0, 20, 400, 60);
        // Bound to an empty key here; toMenu sets the real key and arguments for each menu.
        strLabelTitle = localizer.bind("", labelTitel::setText);

        labelCredits = new JLabel("");
        labelCredits.setForeground(Color.BLACK);
        labelCredits.setHorizontalAlignment(SwingConstants.CENTER);
        labelCredits.setFont(Fonts.Credits);
        labelCredits.setBounds(20, 80, 360, 50);
        // The credits string is formatted with two arguments; toMenu later switches the key while
        // the arguments stay.
        strLabelCredits = localizer.bind("", labelCredits::setText, new Object[]{"2013-2025", "Alex Doe & Sam Roe"});

        // Added to the panel only on the main menu.
        labelMP3 = MiscTranslator.createJLabel(localizer, "_MP3Credits");
        labelMP3.setForeground(Color.DARK_GRAY);
        labelMP3.setHorizontalAlignment(SwingConstants.CENTER);
        labelMP3.setFont(Fonts.CreditsSmall);
        labelMP3.setBounds(20, 115, 360, 18);

        //general buttons
        buttonBack = new GameButton(localizer, "_Menu_Back", 20, 588, 360, 52, al);
        // The two in-game buttons split the back row at y 588: 175 px each with a 10 px gap,
        // matching buttonBack's 360 px width.
        buttonBack2Game = new GameButton(localizer, "_Menu_Back", 20, 588, 175, 52, al);
        buttonQuitGame = new GameButton(localizer, "_Menu_Quit", 205, 588, 175, 52, al);

        //build UI: mode selection
        buttonHerde = new GameButton(localizer, "_Menu_HerdeWaschen", 20, 140, 360, 102, al);
        // Mode tiles are 102 px tall with 10 px gaps, giving slots at y 140, 252, 364 and 476.
        buttonHerde.makeIcon(Img.icons[6]);
        buttonSalon = new GameButton(localizer, "_Menu_Waschzeit", 20, 252, 360, 102, al);
        buttonSalon.makeIcon(Img.icons[7]);
        buttonHatshot = new GameButton(localizer, "_Menu_Styleberatung", 20, 364, 360, 102, al);
        buttonHatshot.makeIcon(Img.icons3[0]);
        buttonZen = new GameButton(localizer, "_Menu_Zen", 20, 476, 360, 102, al);
        buttonZen.makeIcon(Img.icons[8]);

        //build UI: easy/medium/hard
        buttonEasy = new GameButton(localizer, "_Menu_Lamm", 20, 140, 360, 102, al);
        // Difficulty tiles reuse the mode tiles' y slots; toMenu puts only one set into the panel
        // at a time.
        buttonEasy.makeIcon(Img.icons[0]);
        buttonMedium = new GameButton(localizer, "_Menu_Nutztier", 20, 252, 360, 102, al);
        buttonMedium.makeIcon(Img.icons[1]);
        buttonHard = new GameButton(localizer, "_Menu_Grossbock", 20, 364, 360, 102, al);
        buttonHard.makeIcon(Img.icons[2]);

        //build UI: short/med/long
        buttonShort = new GameButton(localizer, "_Menu_Kurz", 20, 140, 360, 102, al);
        // Duration tiles use the same slots and serve both the Salon and Hatshot menus.
        buttonShort.makeIcon(Img.icons[3]);
        buttonMed = new GameButton(localizer, "_Menu_Mittel", 20, 252, 360, 102, al);
        buttonMed.makeIcon(Img.icons[4]);
        buttonLong = new GameButton(localizer, "_Menu_Lang", 20, 364, 360, 102, al);
        buttonLong.makeIcon(Img.icons[5]);

        //build UI: hardcore setting
        boxHardcore = GameUI.createCheckbox(localizer, 60, 473, 320, 25, "_Menu_Hardcore");
        // At y 473 the box sits just below the third tile slot, which ends at 364 + 102 = 466.
        boxHardcore.setBorder(BorderFactory.createLoweredBevelBorder());
        boxHardcore.addActionListener(al);
        boxHardcore.setHorizontalAlignment(SwingConstants.CENTER);

        labelHardcore = new JLabel();
        // Placed left of the checkbox; pressing it toggles the box through doClick.
        labelHardcore.setBounds(30, 470, 30, 30);
        labelHardcore.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // doClick fires the box's action listeners like a real click, so the shared
                // listener repaints.
                boxHardcore.doClick();
            }
        });

        boxTraining = GameUI.createCheckbox(localizer, 30, 500, 350, 25, "_Menu_Training");
        boxTraining.setBorder(BorderFactory.createLoweredBevelBorder());
        boxTraining.addActionListener(al);
        boxTraining.setHorizontalAlignment(SwingConstants.CENTER);

        hciconOn = new ImageIcon(Img.miniicons[10]);
        hciconOff = new ImageIcon(Img.schlauchTranslucent);

        // Keeps the label's icon in step with the box's selection, whether it is changed by a
        // click or by setSelected.
        MiscAWT.bind(boxHardcore, x -> labelHardcore.setIcon(x ? hciconOn : hciconOff));

        //build UI: Main Menu Tiles
        buttonSP = new GameButton(localizer, "_Menu_Singleplayer", 20, 140, 360, 76, al);
        // Main tiles are 76 px tall with 10 px gaps, giving slots at y 140, 226, 312, 398, 484 and
        // 570.
        buttonSP.makeIcon(Img.icons2[0]);

        buttonCoop = new GameButton(localizer, "_Menu_Coop", 20, 226, 360, 76, al);
        buttonCoop.makeIcon(Img.icons2[1]);

        // Leaderboards, achievements and help go straight to UI handlers instead of through the
        // shared listener.
        buttonLeaderboards = new GameButton(localizer, "_Menu_Leaderboards", 20, 312, 360, 76, uif::toLeaderboards);
        buttonLeaderboards.makeIcon(Img.icons2[2]);

        buttonAchievements = new GameButton(localizer, "_Menu_Achievements", 20, 398, 360, 76, uif::toAchievements);
        buttonAchievements.makeIcon(Img.icons2[5]);
        add(buttonAchievements);

        buttonHelp = new GameButton(localizer, "_Menu_Help", 20, 484, 360, 76, uif::toHelp);
        buttonHelp.makeIcon(Img.icons2[3]);

        buttonOptions = new GameButton(localizer, "_Menu_Settings", 20, 570, 360, 76, al);
        buttonOptions.makeIcon(Img.icons2[4]);

        //options panel
        panelOptions = new JPanel(null);
        // Null layout; the panel starts below the credits at y 130 and ends at 575, just above the
        // back row at 588.
        panelOptions.setOpaque(false);
        panelOptions.setBounds(0, 130, 400, 445);

        JLabel labelPlayer1 = MiscTranslator.createJLabel(localizer, "_Settings_Player1");
        labelPlayer1.setFont(Fonts.Options);
        labelPlayer1.setBounds(15, 25, 150, 30);

        JLabel labelPlayer2 = MiscTranslator.createJLabel(localizer, "_Settings_Player2");
        labelPlayer2.setFont(Fonts.Options);
        labelPlayer2.setBounds(15, 55, 150, 30);

        // The combo boxes also fire action events while checkOptions refills them; controlsReady
        // is false during that refill, so those events are ignored.
        ActionListener itemListener = evt -> {
            if (controlsReady) {
                uif.Game.Settings.control1 = ((CtrlID) menuControl1.getSelectedItem()).Control;
                uif.Game.Settings.control2 = ((CtrlID) menuControl2.getSelectedItem()).Control;
                checkOptions();
            }
        };

        menuControl1 = new JComboBox<>(CONTROLS);
        menuControl1.setFont(Fonts.Options);
        menuControl1.setBounds(175, 26, 150, 28);
        menuControl1.addActionListener(itemListener);
        menuControl1.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // Tooltips are shown in the credits line through onTooltip.
                onTooltip(localizer.translate("_Settings_TT_Player1"));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                onTooltip("");
            }
        });

        menuControl2 = new JComboBox<>(CONTROLS);
        menuControl2.setFont(Fonts.Options);
        menuControl2.setBounds(175, 56, 150, 28);
        menuControl2.addActionListener(itemListener);
        menuControl2.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                onTooltip(localizer.translate("_Settings_TT_Player2"));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                onTooltip("");
            }
        });

        // Coordinates are relative to the controls fieldset this box is later added to.
        boxClickSwap = GameUI.createSettingsCheckbox(localizer, 15, 85, 180, 30, "AltShoot", this::onTooltip);
        boxClickSwap.addActionListener(al);

        // While checked, checkOptions disables sliderFPS.
        boxFPSDynamic = GameUI.createSettingsCheckbox(localizer, 15, 25, 160, 30, "FPSAuto", this::onTooltip);
        boxFPSDynamic.addActionListener(al);

        boxDrawFPS = GameUI.createSettingsCheckbox(localizer, 15, 55, 150, 30, "FPSShow", this::onTooltip);
        boxDrawFPS.addActionListener(al);

        boxSlideFX = GameUI.createSettingsCheckbox(localizer, 170, 55, 150, 30, "GlideFX", this::onTooltip);
        boxSlideFX.addActionListener(al);

        // The slider holds an index from 0 to 6, not a frame rate; its tick labels show the rate
        // from Settings.getFPSByIndex.
        sliderFPS = GameUI.createSlider(localizer, 175, 25, 170, 30, 0, 6, 0, this::onTooltip, "_Settings_TT_FPS");
        {
            Hashtable<Integer, JLabel> labelTable = new Hashtable<>();
            // Seven labels, one for each index in the slider's 0 to 6 range.
            for (int i = 0; i < 7; i++) {
                JLabel label = new JLabel(Settings.getFPSByIndex(i) + "");
                label.setFont(Fonts.OptionsSmall);
                labelTable.put(i, label);
            }

            sliderFPS.setLabelTable(labelTable);
        }
        sliderFPS.setPaintLabels(true);
        // Inverted, so index 0 sits at the right end of the horizontal slider.
        sliderFPS.setInverted(true);

        boxTranslucency = GameUI.createSettingsCheckbox(localizer, 15, 115, 300, 30, "Translucency", this::onTooltip);
        boxTranslucency.addActionListener(al);

        boxOpenGL = GameUI.createSettingsCheckbox(localizer, 15, 145, 150, 30, "OpenGL", this::onTooltip);
        boxOpenGL.addActionListener(al);

        boxZoom = GameUI.createSettingsCheckbox(localizer, 170, 145, 150, 30, "Zoom", this::onTooltip);
        boxZoom.addActionListener(al);

        JLabel labelParticles = MiscTranslator.createJLabel(localizer, "_Settings_Particles");
        labelParticles.setFont(Fonts.Options);
        labelParticles.setBounds(15, 85, 150, 30);

        // Range 0 to 100, starting at 100; toMenu loads the saved value when options open.
        sliderParticles = GameUI.createSlider(localizer, 175, 85, 170, 30, 0, 100, 100, this::onTooltip, "_Settings_TT_Particles");
        // The label table is rebuilt on each localization change so the tick texts at 0, 50 and
        // 100 follow the language.
        localizer.eventLocalizationChanged().bind(() -> {
            Hashtable<Integer, JLabel> labelTable = new Hashtable<>();
            JLabel label = new JLabel(localizer.translate("_Settings_none"));
            label.setFont(Fonts.OptionsSmall);
            labelTable.put(0, label);

            label = new JLabel(localizer.translate("_Settings_reduced"));
            label.setFont(Fonts.OptionsSmall);
            labelTable.put(50, label);

            label = new JLabel(localizer.translate("_Settings_all"));
            label.setFont(Fonts.OptionsSmall);
            labelTable.put(100, label);

            sliderParticles.setLabelTable(labelTable);
        });
        sliderParticles.setPaintLabels(true);

        JLabel labelMusic = MiscTranslator.createJLabel(localizer, "_Settings_Music");
        labelMusic.setFont(Fonts.Options);
        labelMusic.setBounds(15, 25, 150, 30);

        JLabel labelSFX = MiscTranslator.createJLabel(localizer, "_Settings_SFX");
        labelSFX.setFont(Fonts.Options);
        labelSFX.setBounds(15, 55, 150, 30);

        sliderVolumeMusic = GameUI.createSlider(localizer, 175, 25, 170, 30, 0, 100, 100, this::onTooltip, "_Settings_TT_Music");
        localizer.eventLocalizationChanged().bind(() -> {
            Hashtable<Integer, JLabel> labelTable = new Hashtable<>();
            JLabel label = new JLabel(localizer.translate("_Settings_off"));
            label.setFont(Fonts.OptionsSmall);
            labelTable.put(0, label);

            label = new JLabel(localizer.translate("_Settings_full"));
            label.setFont(Fonts.OptionsSmall);
            labelTable.put(100, label);

            sliderVolumeMusic.setLabelTable(labelTable);
        });
        sliderVolumeMusic.setPaintLabels(true);
        sliderVolumeMusic.addChangeListener(change -> {
            // Applied on every change, including while dragging and when toMenu loads the saved
            // value, so the volume is heard before saving.
            float newVol = BockWash.volFloat(sliderVolumeMusic.getValue());
            MediaLib.setMusicVolume(newVol);
        });

        sliderVolumeSFX = GameUI.createSlider(localizer, 175, 55, 170, 30, 0, 100, 100, this::onTooltip, "_Settings_TT_SFX");
        localizer.eventLocalizationChanged().bind(() -> {
            Hashtable<Integer, JLabel> labelTable = new Hashtable<>();
            JLabel label = new JLabel(localizer.translate("_Settings_off"));
            label.setFont(Fonts.OptionsSmall);
            labelTable.put(0, label);

            label = new JLabel(localizer.translate("_Settings_full"));
            label.setFont(Fonts.OptionsSmall);
            labelTable.put(100, label);

            sliderVolumeSFX.setLabelTable(labelTable);
        });
        sliderVolumeSFX.setPaintLabels(true);
        sliderVolumeSFX.addChangeListener(change -> {
            // Same live update as the music slider, but for sound effects.
            float newVol = BockWash.volFloat(sliderVolumeSFX.getValue());
            MediaLib.setSFXVolume(newVol);
        });

        // Disabled when the desktop API is unsupported, since the shared listener opens the folder
        // through it.
        buttonScreenshots = new GameButton(localizer, "_Settings_Screenshots", 20, 415, 360, 30, al);
        buttonScreenshots.setFont(Fonts.Options);
        buttonScreenshots.setEnabled(Desktop.isDesktopSupported());

        // Fieldsets stack inside panelOptions: controls from 0 to 125, graphics from 130 to 315,
        // sound from 320 to 415, then the screenshots button at 415.
        Fieldset fieldset = new Fieldset(localizer, "_Settings_Controls", 20, 0, 360, 125);
        fieldset.add(labelPlayer1);
        fieldset.add(labelPlayer2);
        fieldset.add(menuControl1);
        fieldset.add(menuControl2);
        fieldset.add(boxClickSwap);
        panelOptions.add(fieldset);

        fieldset = new Fieldset(localizer,"_Settings_Graphics", 20, 130, 360, 185);
        fieldset.add(boxFPSDynamic);
        fieldset.add(sliderFPS);
        fieldset.add(boxDrawFPS);
        fieldset.add(boxSlideFX);
        fieldset.add(labelParticles);
        fieldset.add(sliderParticles);
        fieldset.add(boxOpenGL);
        fieldset.add(boxZoom);
        fieldset.add(boxTranslucency);
        panelOptions.add(fieldset);

        fieldset = new Fieldset(localizer,"_Settings_Sound", 20, 320, 360, 95);
        fieldset.add(labelMusic);
        fieldset.add(sliderVolumeMusic);
        fieldset.add(labelSFX);
        fieldset.add(sliderVolumeSFX);
        panelOptions.add(fieldset);

        panelOptions.add(buttonScreenshots);

        // Placed on the right side of the screen, outside the center column.
        OverlayPanel opFullscreen = new OverlayPanel(OverlayPanelNormal, 870, 440, 260, 60);
        opFullscreen.setBorder(new EmptyBorder(10, 10, 10, 10));
        opFullscreen.setLayout(new BorderLayout());

        GameButton btnFullscreen = new GameButton();
        btnFullscreen.setFont(Fonts.UIText);
        LocalizedString txtFullscreen = new LocalizedString(localizer, "", btnFullscreen::setText);
        // The label shows the action the button would take: Windowed while fullscreen, Fullscreen
        // otherwise.
        uif.Window.AWTFullscreenHelper.Fullscreened.bind(x -> {
            txtFullscreen.setText("_Display_" + (x ? "Windowed" : "Fullscreen"));
        });
        // The click runs the fullscreen helper's toggle command.
        MiscAWT.bindCommand(btnFullscreen, uif.Window.AWTFullscreenHelper.ToggleFullscreen);
        opFullscreen.add(btnFullscreen, BorderLayout.CENTER);

        this.add(opFullscreen);

        OverlayPanel op = new OverlayPanel(OverlayPanelNormal, 900, 540, 200, 110);

        JLabel label = MiscTranslator.createJLabel(localizer, "_Language");
        label.setBounds(0, 0, 200, 30);
        label.setFont(Fonts.Options);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        op.add(label);

        labelLanguage = new JLabel();
        // Follows the default language, so it updates after any language switch.
        localizer.DefaultLanguage.bind(language -> labelLanguage.setText(language.getProperty("uiName", "?")));
        labelLanguage.setBounds(0, 30, 200, 30);
        labelLanguage.setFont(Fonts.UIBold);
        labelLanguage.setHorizontalAlignment(SwingConstants.CENTER);
        op.add(labelLanguage);

        for (int i = 0; i < SupportedLanguages.length; i++) {
            Language language = localizer.getLanguage(SupportedLanguages[i]);
            // language is a fresh variable in each loop pass, so each button's lambda captures its
            // own language.
            GameButton langButton = new GameButton((java.awt.image.BufferedImage) language.getProperty("flagImg", null), 50 + 60 * i, 70, 40, 30, evt -> setLanguage(language));
            // The button for the current language is disabled; the others stay enabled.
            localizer.DefaultLanguage.bind(x -> langButton.setEnabled(x != language));

            op.add(langButton);
        }

        add(op);

        // Repaints the whole screen after a language change so every relabelled widget is redrawn.
        localizer.eventLocalizationChanged().register(this::repaint);
    }

    @Override
    public void tick(boolean render) {
        // The superclass tick runs first, then the read-me panel's own tick.
        super.tick(render);
        readMePanel.tick();
    }

    public void toOptions() {
        // Marks that options were opened from a running game, so toMenu shows Back to game and
        // Quit instead of Back.
        afgMode = true;
        toMenu(Menu.OPTIONS);
    }

    private void toMenu(Menu newMenu) {
        // The menu field is assigned before anything else because the visibility check and the
        // getMode calls below read it.
        menu = newMenu;
        panel.removeAll();
        panel.add(labelCredits);
        panel.add(labelTitel);
        // The read-me panel shows only on the main menu and only while the help has not been read.
        this.readMePanel.setVisible(!uif.Game.Settings.helpRead && menu == Menu.MAIN);
        switch (menu) {
            case MAIN:
                panel.add(labelMP3);
                // The title is formatted with the game version.
                strLabelTitle.set("_Title", uif.Game.getVersion());
                strLabelCredits.setTexts("_Credits", null);
                panel.add(buttonSP);
                panel.add(buttonCoop);
                panel.add(buttonLeaderboards);
                panel.add(buttonAchievements);
                panel.add(buttonHelp);
                panel.add(buttonOptions);
                break;
            case MODES:
                // The title names the chosen play style; in coop the Zen tile is left out.
                strLabelTitle.set(!coopMode ? "_Menu_Singleplayer" : "_Menu_Coop");
                strLabelCredits.setTexts("_Menu_ChooseAMode", null);
                panel.add(buttonHerde);
                panel.add(buttonSalon);
                panel.add(buttonHatshot);
                if (!coopMode) {
                    panel.add(buttonZen);
                }
                panel.add(buttonBack);
                break;
            case OPTIONS:
                strLabelTitle.set("_Menu_Settings");
                // Credits emptied here; in options that line carries the tooltips from onTooltip.
                strLabelCredits.setTexts("", "");
                Settings s = uif.Game.Settings;
                // Widgets are reloaded from Settings on each visit, so edits left unsaved on a
                // previous visit do not carry over; the combo boxes are filled by checkOptions
                // below.
                boxFPSDynamic.setSelected(s.fpsDynamic);
                sliderFPS.setValue(s.frameskipIndex);
                boxDrawFPS.setSelected(s.showFPS);
                boxSlideFX.setSelected(s.slideFX);
                boxClickSwap.setSelected(s.clickSwap);
                boxTranslucency.setSelected(s.translucency);
                boxOpenGL.setSelected(s.ForceOpenGL);
                boxZoom.setSelected(s.zoom);
                sliderParticles.setValue(s.particles);
                sliderVolumeMusic.setValue(s.volumeMusic);
                sliderVolumeSFX.setValue(s.volumeSFX);
                panel.add(panelOptions);
                if (afgMode) {
                    panel.add(buttonBack2Game);
                    panel.add(buttonQuitGame);
                } else {
                    panel.add(buttonBack);
                }
                checkOptions();
                break;
            case HERDE:
                strLabelTitle.set("_Menu_HerdeWaschen");
                strLabelCredits.setTexts("_Menu_HerdeDesc", null);
                panel.add(buttonEasy);
                panel.add(buttonMedium);
                panel.add(buttonHard);
                panel.add(buttonBack);
                checkAddHCBox();
                break;
            case SALON:
                strLabelTitle.set("_Menu_Waschzeit");
                strLabelCredits.setTexts("_Menu_SalonDesc", null);
                panel.add(buttonShort);
                panel.add(buttonMed);
                panel.add(buttonLong);
                panel.add(buttonBack);
                checkAddHCBox();
                break;
            case HATSHOT:
                strLabelTitle.set("_Menu_Styleberatung");
                strLabelCredits.setTexts("_Menu_StyleberatungDesc", null);
                panel.add(buttonShort);
                panel.add(buttonMed);
                panel.add(buttonLong);
                panel.add(buttonBack);
                checkAddHCBox();
                break;
            // States without a case here throw; Zen games start directly from the mode menu.
            default:
                throw new IllegalStateException("Unknown menu '" + menu + "'");
        }
        // validate lays out the new children before the repaint.
        validate();
        repaint();
    }

    private void checkAddHCBox() {
        // getMode is non-null here because this runs only from the HERDE, SALON and HATSHOT cases;
        // the box is preset from the last saved hardcore choice.
        if (getMode().HardcoreAvailable) {
            panel.add(boxHardcore);
            panel.add(labelHardcore);
            boxHardcore.setSelected(uif.Game.Settings.hardcore);
        }

        if (getMode().TrainingAvailable) {
            panel.add(boxTraining);
        }
    }

    private void checkOptions() {
        // Example: with control1 Mouse and control2 WASD, box 1 gets Mouse and Arrows with Mouse
        // selected, and box 2 gets WASD and Arrows with WASD selected.
        controlsReady = false;
        sliderFPS.setEnabled(!boxFPSDynamic.isSelected());

        Settings settings = uif.Game.Settings;
        List<CtrlID> arr = new ArrayList<>();
        Collections.addAll(arr, CONTROLS);
        // Player 1's choices exclude whatever player 2 holds.
        arr.removeIf(x -> x.Control == settings.control2);

        menuControl1.removeAllItems();
        int iC = arr.size();
        int selIdx = -1;
        for (int i = 0; i < iC; i++) {
            CtrlID c = arr.get(i);
            menuControl1.addItem(c);
            if (c.Control == settings.control1) {
                selIdx = i;
            }
        }

        // selIdx stays -1 when control1 is absent from the filtered list, for example when both
        // players hold the same control; JComboBox then shows no selection.
        menuControl1.setSelectedIndex(selIdx);

        arr.clear();
        Collections.addAll(arr, CONTROLS);
        // Player 2's choices exclude whatever player 1 holds.
        arr.removeIf(x -> x.Control == settings.control1);

        menuControl2.removeAllItems();
        iC = arr.size();
        selIdx = -1;
        for (int i = 0; i < iC; i++) {
            CtrlID c = arr.get(i);
            menuControl2.addItem(c);
            if (c.Control == settings.control2) {
                selIdx = i;
            }
        }

        menuControl2.setSelectedIndex(selIdx);

        // Set again only after both boxes are filled, so later user picks reach itemListener.
        controlsReady = true;
    }

    @Override
    public void onMouseDown(MouseEvent evt) {
        // clicking a hidden spot on the splash image switches to the "phjockl" language
        if (evt.getPoint().distance(1054, 188) < 5) {
            // A 5 px radius around that point; a goat sound plays before the switch.
            MediaLib.playBock(7);
            setLanguage(localizer.getOrCreateLanguage("phjockl"));
        }
    }

    private void onPlay(EDifficulty difficulty, EDuration duration) {
        // Values a mode enforces override the button's choice; for example the Salon duration
        // buttons pass medium difficulty, which applies unless the mode enforces another.
        EMode mode = getMode();
        onPlay(
                mode,
                mode.EnforcedDifficulty == null ? difficulty : mode.EnforcedDifficulty,
                mode.EnforcedDuration == null ? duration : mode.EnforcedDuration,
                coopMode,
                boxHardcore.isSelected(),
                boxTraining.isSelected()
        );
    }

    private void onPlay(EMode mode, EDifficulty difficulty, EDuration duration, boolean coop, boolean hardcore, boolean training) {
        // The hardcore choice is stored only for modes that offer it; checkAddHCBox reads it back
        // to preset the box.
        if (mode.HardcoreAvailable) {
            uif.Game.Settings.setGameStartOptions(hardcore);
        }

        // Hardcore and training reach the game only when the mode offers them, whatever the
        // checkboxes show.
        uif.startGame(new GameMode(coop, mode, difficulty, duration, mode.HardcoreAvailable && hardcore, mode.TrainingAvailable && training));
    }

    private void onTooltip(String text) {
        // Only the second credits argument changes; a null text becomes empty.
        strLabelCredits.setTexts(null, text == null ? "" : text);

        revalidate();
        repaint();
    }

    /**
     * Returns null for the main, mode and options menus.
     */
    public EMode getMode() {
        switch (menu) {
            case HERDE:
                return EMode.HERDE;
            case SALON:
                return EMode.SALON;
            case ZEN:
                return EMode.ZEN;
            case HATSHOT:
                return EMode.HATSHOT;
            default:
                return null;
        }
    }

    @Override
    public void init() {
        // Both flags reset on every entry, so a fresh visit starts at the main menu with the plain
        // back button in options.
        this.controlsReady = false;
        this.afgMode = false;
        toMenu(Menu.MAIN);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Drawn at the origin without scaling, and super.paintComponent is not called, so the
        // image alone forms the background.
        g.drawImage(MediaLib.Img.splash, 0, 0, null);
    }

    private void setLanguage(Language language) {
        // The game handles the switch; bound labels and this screen update through the localizer's
        // events.
        uif.Game.setLanguage(language);
    }

    /**
     * Each call builds and adds a new notice panel at the right side of the screen.
     */
    public void onUpdateFound(String version, String desc) {
        OverlayPanel op = new OverlayPanel(OverlayPanelLight, 900, 50, 250, 300);

        // Opens the download page in the system browser; a failure is only printed.
        GameButton button = new GameButton(localizer, "_UpdateToDownload", 30, 255, 190, 35, evt -> {
            try {
                Desktop.getDesktop().browse(new URI("https://bockwash.example/download/"));
            } catch (IOException | UnsupportedOperationException | URISyntaxException e) {
                e.printStackTrace();
            }
        });
        // Disabled when the desktop API is unsupported, since the click needs it to open the
        // browser.
        button.setEnabled(Desktop.isDesktopSupported());
        button.setFont(Fonts.UI);
        op.add(button);

        ShadowLabel labelSh = new ShadowLabel(localizer, "_UpdateAvailable");
        labelSh.setFont(Fonts.UI);
        labelSh.setBounds(10, 5, 230, 30);
        labelSh.setForeground(new Color(255, 180, 0));
        op.add(labelSh);

        ShadowLabel labelTitle = new ShadowLabel();
        // Reuses the title key, formatted with the new version instead of the running one.
        new LocalizedString(localizer, "_Title", labelTitle::setText, version);
        labelTitle.setFont(Fonts.UIText);
        labelTitle.setBounds(0, 40, 250, 40);
        labelTitle.setForeground(new Color(0, 0, 130));
        op.add(labelTitle);

        // Wrapped in html so the JLabel wraps long text inside its 230 px width; a null
        // description shows nothing.
        JLabel labelText = new JLabel("<html><body>" + ((desc == null) ? "" : desc) + "</body></html>");
        labelText.setVerticalAlignment(SwingConstants.TOP);
        labelText.setFont(Fonts.UI);
        labelText.setBounds(10, 80, 230, 165);
        op.add(labelText);

        this.add(op);

        // The sound is played asynchronously, so the caller does not wait for it.
        Async.runAsyncWrap(() -> SimpleSound.playOnce(new Resource("/res/sfx/updateready.wav")));
        revalidate();
        repaint();
    }
}
