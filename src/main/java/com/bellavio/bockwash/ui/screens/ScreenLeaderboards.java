/*
 * Shows the leaderboard screen, where the player narrows down a game mode through a row of up to
 * four category panels (players, mode, level or time, normal or hardcore) and then sees the local
 * and internet top-ten lists for that mode. The menus form a tree: each option says how it matches
 * an Info, how it fills a GameModeInfoBuilder and which menu opens next. Choosing an option
 * rebuilds the Info from the selections of all panels up to that one, calls tryShowLeaderboard and
 * opens the next menu in the following panel. At most one option popup is open at a time, tracked
 * in openPopup and placed on top of overlayPanel. init must run before any panel is set up,
 * because it fills the font metrics used to size the panels. The internet list only becomes
 * visible once the leaderboard manager reports the Done status.
 */
package com.bellavio.bockwash.ui.screens;

import static com.bellavio.bockwash.MediaLib.playClick;
import static com.bellavio.helpers.Misc.notNull;
import static javax.swing.BorderFactory.createLoweredBevelBorder;
import static javax.swing.BorderFactory.createRaisedBevelBorder;

import com.bellavio.bockwash.BockWash;
import com.bellavio.bockwash.GameMode.EMode;
import com.bellavio.bockwash.GameMode.Info;
import com.bellavio.bockwash.GameMode.Level;
import com.bellavio.bockwash.LeaderboardMgr;
import com.bellavio.bockwash.LeaderboardMgr.InternetStatus;
import com.bellavio.bockwash.LeaderboardMgr.LBEntry;
import com.bellavio.bockwash.LeaderboardMgr.Mode;
import com.bellavio.bockwash.MediaLib;
import com.bellavio.bockwash.ui.GameButton;
import com.bellavio.bockwash.ui.NoDotLabel;
import com.bellavio.bockwash.ui.OverlayPanel;
import com.bellavio.bockwash.ui.ShadowLabel;
import com.bellavio.bockwash.ui.UserInterface;
import com.bellavio.helpers.localizer.LocalizedString;
import com.bellavio.helpers.localizer.MiscTranslator;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class ScreenLeaderboards extends Screen {
    private static final long serialVersionUID = 1L;
    
    /**
     * Icons the menu options point into by index. This field must come before the menu fields,
     * because createOption reads it while those fields are initialized. Each menu must also be
     * declared after every menu its options target.
     */
    private final ImageIcon[] miniicons = Arrays.stream(MediaLib.Img.miniicons).map(ImageIcon::new).toArray(ImageIcon[]::new);

    // normal or hardcore; without a title the first option gets picked automatically
    private final GameModeSelectMenu MENU_HCNORMAL = createMenu(
            null,
            createOption("_LB_Normal", null, -1, x -> !x.Hardcore, x -> x.Hardcore = false),
            createOption("_LB_Hardcore", null, 10, x -> x.Hardcore, x -> x.Hardcore = true)
        );

    // this menu is used by the Herde mode
    private final GameModeSelectMenu MENU_HERDE = createMenu(
            "_LB_Level",
            createOption("_LB_Lamm", MENU_HCNORMAL, 7, x -> x.Level == Level.LOW, x -> x.Level = Level.LOW),
            createOption("_LB_Nutztier", MENU_HCNORMAL, 8, x -> x.Level == Level.MEDIUM, x -> x.Level = Level.MEDIUM),
            createOption("_LB_Grossbock", MENU_HCNORMAL, 9, x -> x.Level == Level.HIGH, x -> x.Level = Level.HIGH)
        );
    
    // this menu is used by the Salon mode
    private final GameModeSelectMenu MENU_SALON = createMenu(
            "_LB_Time",
            createOption("_LB_Short", MENU_HCNORMAL, 2, x -> x.Level == Level.LOW, x -> x.Level = Level.LOW),
            createOption("_LB_Medium", MENU_HCNORMAL, 3, x -> x.Level == Level.MEDIUM, x -> x.Level = Level.MEDIUM),
            createOption("_LB_Long", MENU_HCNORMAL, 4, x -> x.Level == Level.HIGH, x -> x.Level = Level.HIGH)
        );

    // this menu is used by the Styleberatung mode
    private final GameModeSelectMenu MENU_HATSHOT = createMenu(
            "_LB_Time",
            createOption("_LB_Short", null, 2, x -> x.Level == Level.LOW, x -> x.Level = Level.LOW),
            createOption("_LB_Medium", null, 3, x -> x.Level == Level.MEDIUM, x -> x.Level = Level.MEDIUM),
            createOption("_LB_Long", null, 4, x -> x.Level == Level.HIGH, x -> x.Level = Level.HIGH)
        );

    // game modes for single player
    private final GameModeSelectMenu MENU_SP = createMenu(
            "_LB_Mode",
            createOption("_LB_Herde", MENU_HERDE, 5, x -> x.Mode == EMode.HERDE, x -> x.Mode = EMode.HERDE),
            createOption("_LB_Salon", MENU_SALON, 6, x -> x.Mode == EMode.SALON, x -> x.Mode = EMode.SALON),
            createOption("_LB_Styleberatung", MENU_HATSHOT, 11, x -> x.Mode == EMode.HATSHOT, x -> x.Mode = EMode.HATSHOT)
        );

    // game modes for coop
    private final GameModeSelectMenu MENU_COOP = createMenu(
            "_LB_Mode",
            createOption("_LB_Herde", MENU_HERDE, 5, x -> x.Mode == EMode.HERDE, x -> x.Mode = EMode.HERDE),
            createOption("_LB_Salon", MENU_SALON, 6, x -> x.Mode == EMode.SALON, x -> x.Mode = EMode.SALON),
            createOption("_LB_Styleberatung", MENU_HATSHOT, 11, x -> x.Mode == EMode.HATSHOT, x -> x.Mode = EMode.HATSHOT)
        );

    // the top-level menu: single player or coop
    private final GameModeSelectMenu MENU_MODE = createMenu(
            "_LB_Players",
            createOption("_LB_SP", MENU_SP, 0, x -> !x.Coop, x -> x.Coop = false),
            createOption("_LB_Coop", MENU_COOP, 1, x -> x.Coop, x -> x.Coop = true)
        );

    /**
     * The local list is marked ready in the constructor and only follows the visibility
     * tryShowLeaderboard asks for. The internet list is also gated on the internet status.
     */
    private final LeaderList listLocal;
    private final LeaderList listInet;

    /**
     * One panel per depth of the menu tree. Index 0 holds players, 1 mode, 2 level or time, 3
     * normal or hardcore. The deepest chain is MENU_MODE, then MENU_SP or MENU_COOP, then
     * MENU_HERDE or MENU_SALON, then MENU_HCNORMAL, so four panels cover every path.
     */
    private final CategoryPanel[] categoryPanels;

    /**
     * Every control on the screen is placed in this panel's coordinates, a 1100 by 600 area offset
     * by 50,50.
     */
    private final OverlayPanel overlayPanel = new OverlayPanel(ScreenMainMenu.OverlayPanelLight, 50, 50, 1100, 600);
    private final JLabel labelSelectplz;
    private final JLabel labelModeName;
    private final JLabel labelInetStatus;
    /**
     * Bound with an empty key in the constructor. onInetStatusChanged swaps in "_LB_" plus the
     * status name, which updates labelInetStatus through the binding.
     */
    private final LocalizedString strInetStatus;
    
    /**
     * The Info last passed to tryShowLeaderboard. It is null while the selection is incomplete.
     * LeaderList.paintComponent compares it with the highlighted mode.
     */
    private Info currentGameMode;

    /**
     * The fill colors have alpha 100, so the background image shows through the header and rows.
     * COLOR_RANK is opaque.
     */
    private static final Color COLOR_HEAD = new Color(50, 50, 50, 100);
    private static final Color COLOR_ROW1 = new Color(180, 180, 180, 100);
    private static final Color COLOR_ROW2 = new Color(110, 110, 110, 100);
    private static final Color COLOR_ROWHL = new Color(200, 200, 110, 100);
    private static final Color COLOR_RANK = new Color(200, 200, 0);
    
    /**
     * Text is a localization key. TargetMenu is the menu opened in the next panel, or null where
     * the chain ends. Icon may be null. CheckActive tells whether an existing Info matches this
     * option. OnHelpBuild writes this option's choice into a builder.
     */
    private static class GameModeSelectOption {
        public final String Text;
        public final GameModeSelectMenu TargetMenu;
        public final ImageIcon Icon;
        public final Predicate<Info> CheckActive;
        public final Consumer<GameModeInfoBuilder> OnHelpBuild;
        
        GameModeSelectOption(String text, GameModeSelectMenu targetMenu, ImageIcon icon, Predicate<Info> checkActive, Consumer<GameModeInfoBuilder> onHelpBuild) {
            Text = notNull(text);
            TargetMenu = targetMenu;
            Icon = icon;
            CheckActive = notNull(checkActive);
            OnHelpBuild = notNull(onHelpBuild);
        }
    }
    
    /**
     * A null Title means the panel shows no prompt and openMenuAt picks the first option by
     * itself.
     */
    private static class GameModeSelectMenu {
        public final String Title;
        public final GameModeSelectOption[] Options;
        
        GameModeSelectMenu(String title, GameModeSelectOption[] options) {
            Title = title;
            Options = notNull(options);
        }
    }
    
    private static GameModeSelectMenu createMenu(String title, GameModeSelectOption... options) {
        return new GameModeSelectMenu(title, options);
    }
    
    /**
     * An instance method because it reads miniicons. An iconIndex of -1 gives an option without an
     * icon, as used for the Normal entry.
     */
    private GameModeSelectOption createOption(String text, GameModeSelectMenu targetMenu, int iconIndex, Predicate<Info> checkActive, Consumer<GameModeInfoBuilder> onHelpBuild) {
        return new GameModeSelectOption(text, targetMenu, iconIndex == -1 ? null : miniicons[iconIndex], checkActive, onHelpBuild);
    }
    
    /**
     * Coop is a boxed Boolean so that "not chosen yet" stays distinct from false. Hardcore is a
     * primitive that defaults to false, so chains without a hardcore menu, such as Styleberatung,
     * build non-hardcore Infos.
     */
    private static class GameModeInfoBuilder {
        public EMode Mode;
        public Level Level;
        public Boolean Coop;
        public boolean Hardcore;
        
        /**
         * Returns null until Mode, Level and Coop are all set. For example, SP then Herde gives
         * Coop false and Mode HERDE but no Level, so the result is null and the "select the mode"
         * prompt stays.
         */
        public Info build() {
            return (Mode != null && Level != null && Coop != null) ? new Info(Mode, Level, Hardcore, Coop.booleanValue()) : null;
        }
    }

    // a category panel can spawn a sub popup and is drawn on the overlay panel
    private class CategoryPanel {
        public final JPanel Component;
        /**
         * at is this panel's x offset relative to the first panel. width is the measured text
         * width plus room for the icon and padding. Both are set in init.
         */
        private int at, width;
        private final int nr;
        private final CategoryPopup popup;
        /**
         * A pool of popup rows that grows to the largest menu this panel has shown and is reused
         * across menus. Rows beyond the current menu's length stay unused.
         */
        private final ArrayList<Option> subs = new ArrayList<Option>();
        private final JLabel iconLabel, label; // those correspond to the currently selected item
        private final Border borderDown, borderNormal;
        private boolean down;
        /**
         * True while the pointer is over the panel. Together with down, it decides the pressed
         * look and whether a release counts as a click.
         */
        protected boolean in;

        private GameModeSelectMenu currentMenu;
        private GameModeSelectOption currentSelectedOption;

        /**
         * The panel stays hidden until init gives it a menu.
         */
        CategoryPanel(int nr) {
            this.nr = nr;
            Component = new JPanel(null);
            Component.setOpaque(false);

            label = new JLabel();
            label.setFont(MediaLib.Fonts.LBCat);
            label.setLocation(36, 0);

            iconLabel = new JLabel();
            iconLabel.setBounds(2, 0, 30, 40);

            Component.add(label);
            Component.add(iconLabel);

            popup = new CategoryPopup();
            Component.setVisible(false);
            borderDown = createLoweredBevelBorder();
            borderNormal = createRaisedBevelBorder();
            
            // Makes the plain panel act like a button: bevel borders show the pressed state, and a
            // release toggles the popup.
            Component.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    in = true;
                    fakeBtn();
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    in = false;
                    fakeBtn();
                }
                @Override
                public void mousePressed(MouseEvent e) {
                    down = true;
                    fakeBtn();
                }
                @Override
                public void mouseReleased(MouseEvent e) {
                    // Only a release with the pointer still inside counts. Clicking the panel
                    // whose popup is open closes it; otherwise its popup opens, and onOpenPopup
                    // first closes any other panel's popup.
                    if (in) {
                        if (openPopup == popup)
                            popup.close();
                        else
                            popup.openAt(Component.getX(), Component.getY());
                        playClick();
                    }
                    down = false;
                    fakeBtn();
                }
            });
        }
        
        /**
         * Picks the first option whose CheckActive matches gameMode. onOption then opens the next
         * menu, which gives the next panel a currentMenu before afterGame tries that panel.
         * Returns false when no menu is set or nothing matches.
         */
        public boolean trySelect(Info gameMode) {
            if (currentMenu != null) {
                for (int i = 0; i < currentMenu.Options.length; i++) {
                    if (currentMenu.Options[i].CheckActive.test(gameMode)) {
                        onOption(i);
                        return true;
                    }
                }
                
                return false;
            }
            else
                return false;
        }

        /**
         * Shows the lowered border only while the button is both held and hovered, so dragging out
         * of the panel restores the raised look.
         */
        protected void fakeBtn() {
            if (down && in)
                Component.setBorder(borderDown);
            else
                Component.setBorder(borderNormal);
            Component.revalidate();
            Component.repaint();
        }

        /**
         * Resets the selection and shows the menu's title as a "( ... )" prompt with no icon. A
         * title-less menu shows an empty label until openMenuAt auto-selects its first option.
         */
        public void init(GameModeSelectMenu menu) {
            currentMenu = menu;
            currentSelectedOption = null;
            
            String title = (menu.Title == null) ? "" : "( " + localizer.translate(menu.Title) + " )";
            iconLabel.setIcon(null);
            label.setText(title);

            // grow subs if needed
            while (menu.Options.length > subs.size()) {
                subs.add(new Option());
            }
            subs.trimToSize();

            // determine width
            width = fm.stringWidth(title);
            for (GameModeSelectOption button : menu.Options) {
                width = Math.max(width, fm.stringWidth(localizer.translate(button.Text)));
            }
            width += 30 + 6 + 5;

            // setup subs
            Iterator<Option> iterSubs = subs.iterator();
            for (GameModeSelectOption button : menu.Options) {
                Option option = iterSubs.next();
                option.init(localizer.translate(button.Text), button.Icon, width + 3);
            }

            // Panels line up left to right. Each starts at the previous panel's at + width + 10,
            // so the previous panel must already be initialized, as openMenuAt ensures by opening
            // menus in depth order. For example, a first panel of width 141 puts the second at
            // offset 151, that is x = 171.
            at = 0;
            if (nr > 0)
                at = categoryPanels[nr - 1].getNextPos();

            // activate vis
            Component.setBounds(20 + at, 540, width + 6, 40);
            label.setSize(width - 30 - 4, 40);
            popup.init(width, subs, menu.Options.length);
            Component.setVisible(true);

            in = false;
            down = false;
            fakeBtn();
        }

        public int getNextPos() {
            return at + width + 10;
        }
        
        // called from outside, when an option is chosen
        private void onOption(int idx) {
            currentSelectedOption = currentMenu.Options[idx];
            iconLabel.setIcon(currentSelectedOption.Icon);
            label.setText(localizer.translate(currentSelectedOption.Text));
            
            GameModeInfoBuilder builder = new GameModeInfoBuilder();
            for (int i = 0; i < nr; i++)
                categoryPanels[i].currentSelectedOption.OnHelpBuild.accept(builder);
            currentSelectedOption.OnHelpBuild.accept(builder);
            tryShowLeaderboard(builder.build());
            
            if (currentSelectedOption.TargetMenu != null)
                openMenuAt(currentSelectedOption.TargetMenu, nr + 1);
        }
        
        // the popup that shows above the category, respecting its own options already
        private class CategoryPopup {
            public final JPanel Component;
            private List<Option> currentOptions;
            /**
             * The number of rows that belong to the current menu. It can be smaller than
             * currentOptions.size(), because the row pool is shared across menus.
             */
            private int currentLength;

            CategoryPopup() {
                Component = new JPanel(null);
                Component.setBackground(Color.GRAY);
                Component.setBorder(createRaisedBevelBorder());
                
                // Listens to drags as well as moves, so the rollover keeps following the pointer
                // while a button is held.
                Component.addMouseMotionListener(new MouseMotionListener() {
                    @Override
                    public void mouseDragged(MouseEvent e) {
                        doOmo(e);
                    }
                    @Override
                    public void mouseMoved(MouseEvent e) {
                        doOmo(e);
                    }
                });
                
                Component.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseReleased(MouseEvent evt) {
                        int x = evt.getX();
                        int y = evt.getY();
                        if (x >= 0 && y >= 0 && x < Component.getWidth() && y < Component.getHeight()) {
                            // Rows are 30 pixels tall, so y 65 picks row 2. A release in the few
                            // pixels of padding below the last row gives an index equal to
                            // currentLength: nothing is chosen, but the click sound still plays.
                            int idx = y / 30;
                            if (idx >= 0 && idx < currentLength) {
                                // The option is applied before the popup closes. onOption may open
                                // the next menu, which re-initializes the next panel and its own
                                // popup.
                                onOption(idx);
                                close();
                            }
                            playClick();
                        }
                    }
                });
            }

            // rollover effect called from the mouse listener
            private void doOmo(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();

                if (x >= 0 && y >= 0 && x < Component.getWidth() && y < Component.getHeight()) {
                    int idx = y / 30;
                    for (int i = 0; i < currentLength; i++) {
                        currentOptions.get(i).onMouse(i == idx);
                    }
                }
            }

            /**
             * Goes through the outer onClosePopup, which removes whichever popup is currently
             * open.
             */
            public void close() {
                onClosePopup();
            }

            /**
             * Places the popup's bottom edge at the category's top edge, so the size set by init
             * must be in place. Every row's rollover is cleared so no stale highlight shows.
             */
            public void openAt(int x, int y) {
                Component.setLocation(x, y - Component.getHeight());
                onOpenPopup(this);
                for (int i = 0; i < currentLength; i++) {
                    currentOptions.get(i).onMouse(false);
                }
            }

            /**
             * Rebuilds the popup's children from the first length rows of the pool. The height is
             * 30 pixels per row plus 4 for the border, and the width is the category width plus 6.
             */
            public void init(int width, List<Option> options, int length) {
                Component.removeAll();

                currentOptions = options;
                currentLength = length;

                Component.setSize(width + 6, length * 30 + 4);

                for (int i = 0; i < length; i++) {
                    Option option = options.get(i);
                    option.Component.setLocation(1, 1 + i * 30);
                    Component.add(option.Component);
                }
            }
        }

        // only used for the fake popup of the category
        private class Option {
            public final JPanel Component;
            private final JLabel label, labelIcon;

            Option() {
                Component = new JPanel(null);

                label = new JLabel();
                label.setFont(MediaLib.Fonts.LBCat);
                label.setLocation(34, 0);

                labelIcon = new JLabel();
                labelIcon.setBounds(2, 0, 30, 30);

                Component.add(label);
                Component.add(labelIcon);

                Component.setBackground(Color.LIGHT_GRAY);
                onMouse(false);
            }

            public void onMouse(boolean over) {
                Component.setOpaque(over);
                Component.repaint();
            }

            /**
             * length is the row width. The text label gets that width minus 30 for the icon.
             */
            public void init(String text, ImageIcon icon, int length) {
                Component.setSize(length, 30);
                labelIcon.setIcon(icon);
                label.setText(text);
                label.setSize(length - 30, 30);
            }
        }
    }

    /**
     * A header 40 pixels tall plus ten rows of 36 make up the 400 pixel height. Columns are rank,
     * name, score, second score and date.
     */
    private class LeaderList extends JPanel {
        private static final long serialVersionUID = 1L;
        private final JLabel labelScoreName, labelSecScoreName;
        private final JLabel[] labelRank, labelName, labelScore, labelSecScore, labelDate;
        /**
         * hlGameMode and hlIdx name the row to highlight after a game. An index of -1 never
         * matches a row.
         */
        private Info hlGameMode;
        private Mode mode;
        private int hlIdx;
        /**
         * Actual visibility is wantVisible AND ready. Because setVisible is overridden,
         * tryShowLeaderboard can ask to show the internet list without it appearing before its
         * data has arrived.
         */
        private boolean ready, wantVisible;

        LeaderList() {
            super();
            setOpaque(false);
            setLayout(null);
            setSize(510, 400);
            wantVisible = true;
            ready = false;

            JLabel label = new NoDotLabel(0, 3);
            localizer.bind("_LB_Name", label::setText);
            label.setFont(MediaLib.Fonts.LBHead);
            label.setBounds(30, 0, 180, 40);
            add(label);

            labelScoreName = new NoDotLabel(0, 3);
            labelScoreName.setFont(MediaLib.Fonts.LBHead);
            labelScoreName.setBounds(210, 0, 100, 40);
            labelScoreName.setHorizontalAlignment(SwingConstants.RIGHT);
            add(labelScoreName);

            labelSecScoreName = new NoDotLabel(0, 3);
            labelSecScoreName.setFont(MediaLib.Fonts.LBHead);
            labelSecScoreName.setBounds(310, 0, 100, 40);
            labelSecScoreName.setHorizontalAlignment(SwingConstants.RIGHT);
            add(labelSecScoreName);

            label = new NoDotLabel(-2, 3);
            localizer.bind("_LB_Date", label::setText);
            label.setFont(MediaLib.Fonts.LBHead);
            label.setBounds(410, 0, 100, 40);
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            add(label);

            // A fixed ten rows. setEntries and paintComponent also loop over exactly ten.
            labelRank = new JLabel[10];
            labelName = new JLabel[labelRank.length];
            labelScore = new JLabel[labelRank.length];
            labelSecScore = new JLabel[labelRank.length];
            labelDate = new JLabel[labelRank.length];

            for (int i = 0; i < labelRank.length; i++) {
                label = new ShadowLabel();
                label.setForeground(COLOR_RANK);
                label.setFont(MediaLib.Fonts.LBList);
                label.setBounds(0, 3 + 40 + 36 * i, 30, 36);
                label.setHorizontalAlignment(SwingConstants.CENTER);
                labelRank[i] = label;
                add(label);

                label = new NoDotLabel(0, 3);
                label.setFont(MediaLib.Fonts.LBList);
                label.setBounds(30, 40 + 36 * i, 180, 36);
                labelName[i] = label;
                add(label);

                label = new NoDotLabel(-3, 3);
                label.setFont(MediaLib.Fonts.LBList);
                label.setBounds(210, 40 + 36 * i, 100, 36);
                label.setHorizontalAlignment(SwingConstants.RIGHT);
                labelScore[i] = label;
                add(label);

                label = new NoDotLabel(-3, 3);
                label.setFont(MediaLib.Fonts.LBList);
                label.setBounds(310, 40 + 36 * i, 100, 36);
                label.setHorizontalAlignment(SwingConstants.RIGHT);
                labelSecScore[i] = label;
                add(label);

                label = new NoDotLabel(-3, 3);
                label.setFont(MediaLib.Fonts.LBList);
                label.setBounds(410, 40 + 36 * i, 100, 36);
                label.setHorizontalAlignment(SwingConstants.RIGHT);
                labelDate[i] = label;
                add(label);
            }
        }

        public void setHighlight(Info gameMode, int index) {
            hlGameMode = gameMode;
            hlIdx = index;
        }
        
        public void setReady(boolean ready) {
            this.ready = ready;
            checkVis();
        }
        
        @Override
        public void setVisible(boolean vis) {
            wantVisible = vis;
            checkVis();
        }
        
        private void checkVis() {
            super.setVisible(wantVisible && ready);
        }

        /**
         * Shows at most the first ten entries and blanks any rows beyond entries.length. A row
         * with the same score and second score as the row above copies that row's rank. For
         * example, (50,3), (50,3), (40,1) are ranked 1, 1, 3.
         */
        public void setEntries(LeaderboardMgr.LBEntry[] entries) {
            int prevScore = 0;
            int prevSecScore = 0;

            for (int i = 0; i < 10; i++) {
                if (i >= entries.length) {
                    labelRank[i].setText("");
                    labelName[i].setText("");
                    labelScore[i].setText("");
                    labelSecScore[i].setText("");
                    labelDate[i].setText("");
                }
                else {
                    LBEntry entry = entries[i];
                    int score = entry.Score;
                    int secScore = entry.SecScore;
                    if (i > 0 && prevScore == score && prevSecScore == secScore)
                        labelRank[i].setText(labelRank[i - 1].getText());
                    else
                        labelRank[i].setText("" + (i + 1));

                    labelName[i].setText(entry.Name);

                    // init must run first, because it sets mode. In Herde, the score is scaled by
                    // BockWash.TICKS_PER_SECOND and makeTime formats the result, so that column
                    // shows a time rather than a plain number.
                    switch (mode) {
                        case HERDE:
                            labelScore[i].setText(uif.Game.makeTime(score * BockWash.TICKS_PER_SECOND));
                            labelSecScore[i].setText("" + secScore);
                            break;
                        default:
                            labelScore[i].setText("" + score);
                            labelSecScore[i].setText("" + secScore);
                            break;
                    }

                    labelDate[i].setText(uif.Game.getLeaderboardMgr().makeDate(entry.Date));
                    
                    prevScore = score;
                    prevSecScore = secScore;
                }
            }
        }
        
        /**
         * Takes already translated header texts. The mode set here decides how setEntries formats
         * scores.
         */
        public void init(String scoreName, String secName, Mode mode) {
            labelScoreName.setText(scoreName);
            labelSecScoreName.setText(secName);
            this.mode = mode;
        }

        @Override
        protected void paintComponent(Graphics g2) {
            Graphics2D g = (Graphics2D) g2;

            // Highlights a row only while the displayed mode equals the mode of the finished game.
            // Switching to another mode in the menus hides the highlight, and switching back shows
            // it again.
            boolean hl = currentGameMode != null && Objects.equals(currentGameMode, hlGameMode);

            g.setColor(COLOR_HEAD);
            g.fillRect(0, 0, 510, 40);

            for (int i = 0; i < 10; i++) {
                // Rows alternate between two shades, and the highlighted row's color replaces its
                // normal shade.
                g.setColor(hl && hlIdx == i ? COLOR_ROWHL : (i % 2 == 0 ? COLOR_ROW1 : COLOR_ROW2));
                g.fillRect(0, 40 + i * 36, 510, 36);
            }
        }
    }

    /**
     * Builds the four category panels, the internet list on the left, the local list on the right
     * and the static labels, all inside overlayPanel. The internet status listener is registered
     * once for the life of the screen.
     */
    public ScreenLeaderboards(UserInterface ui) {
        super(ui);

        categoryPanels = new CategoryPanel[4];
        for (int i = 0; i < categoryPanels.length; i++) {
            categoryPanels[i] = new CategoryPanel(i);
            overlayPanel.add(categoryPanels[i].Component);
        }

        listInet = new LeaderList();
        listInet.setLocation(20, 120);
        overlayPanel.add(listInet);

        listLocal = new LeaderList();
        listLocal.setReady(true);
        listLocal.setLocation(570, 120);
        overlayPanel.add(listLocal);

        ShadowLabel labelTitle = new ShadowLabel(localizer, "_LB_Title");
        labelTitle.setBounds(0, 5, 1100 + 10, 70);
        labelTitle.setForeground(new Color(100, 100, 100));
        labelTitle.setFont(MediaLib.Fonts.LBTitle);
        overlayPanel.add(labelTitle);

        JLabel labelInet = MiscTranslator.createJLabel(localizer, "_LB_Internet");
        labelInet.setHorizontalAlignment(SwingConstants.LEFT);
        labelInet.setBounds(35, 75, 250, 45);
        labelInet.setFont(MediaLib.Fonts.LBType);
        overlayPanel.add(labelInet);

        JLabel labelLocal = MiscTranslator.createJLabel(localizer, "_LB_Local");
        labelLocal.setHorizontalAlignment(SwingConstants.RIGHT);
        labelLocal.setBounds(50 + 500 + 265, 75, 250, 45);
        labelLocal.setFont(MediaLib.Fonts.LBType);
        overlayPanel.add(labelLocal);
        
        // The OK button returns to the main menu through uif::toMM.
        overlayPanel.add(new GameButton(localizer, "_LB_OK", 780, 535, 300, 50, uif::toMM));

        labelModeName = new ShadowLabel();
        labelModeName.setFont(MediaLib.Fonts.LBType);
        labelModeName.setForeground(new Color(10, 10, 200));
        labelModeName.setBounds(200, 80, 700, 40);
        overlayPanel.add(labelModeName);

        labelSelectplz = new ShadowLabel(localizer, "_LB_SelectTheMode");
        labelSelectplz.setFont(MediaLib.Fonts.Title);
        labelSelectplz.setForeground(Color.DARK_GRAY);
        labelSelectplz.setBounds(0, 200, 1100, 200);
        overlayPanel.add(labelSelectplz);
        
        labelInetStatus = new JLabel("Inet status");
        labelInetStatus.setFont(MediaLib.Fonts.UI);
        labelInetStatus.setForeground(Color.DARK_GRAY);
        labelInetStatus.setBounds(35, 120, 300, 30);
        overlayPanel.add(labelInetStatus);
        // The empty key is only a placeholder until the first status change sets "_LB_" plus the
        // status name.
        strInetStatus = localizer.bind("", labelInetStatus::setText);
        
        ui.Game.getLeaderboardMgr().InetStatus.bind(this::onInetStatusChanged);

        add(overlayPanel);
    }

    /**
     * The font metrics are read from this component's graphics and must exist before openMenuAt,
     * since CategoryPanel.init measures text with fm. Then highlights are cleared, any popup is
     * closed, the panels restart at the players menu and the select prompt is shown. MENU_MODE has
     * a title, so nothing is auto-selected.
     */
    @Override
    public void init() {
        super.init();
        fm = getGraphics().getFontMetrics(MediaLib.Fonts.LBCat);

        listLocal.setHighlight(null, -1);
        listInet.setHighlight(null, -1);

        onClosePopup();
        openMenuAt(MENU_MODE, 0);
        tryShowLeaderboard(null);
        
        uif.Game.getLeaderboardMgr().requestInetData(false);
    }
    
    /**
     * The status text is hidden and the internet list becomes ready only at Done. Reaching Done
     * redraws the current mode so the internet entries are loaded. If no mode is selected yet,
     * this just keeps the lists hidden.
     */
    private void onInetStatusChanged(InternetStatus status) {
        labelInetStatus.setVisible(status != InternetStatus.Done);
        listInet.setReady(status == InternetStatus.Done);
        strInetStatus.setText("_LB_" + status.toString());
        
        if (status == InternetStatus.Done)
            tryShowLeaderboard(currentGameMode);
        
        revalidate();
        repaint();
    }

    /**
     * Fills panel nr and hides every deeper panel, so a changed choice drops the stale choices
     * after it. A title-less menu, such as the normal or hardcore menu, selects its first option
     * right away, which shows the leaderboard with Hardcore false.
     */
    private void openMenuAt(GameModeSelectMenu menu, int nr) {
        categoryPanels[nr].init(menu);
        for (int i = nr + 1; i < categoryPanels.length; i++)
            categoryPanels[i].Component.setVisible(false);
        
        if (nr < categoryPanels.length) {
            if (menu.Title == null) {
                categoryPanels[nr].onOption(0);
            }
        }
    }

    /**
     * Highlights the finished game's rows and steers the panels to that mode. Panels are tried in
     * order, because each match opens the menu that the next panel then tests. For example, SP,
     * Herde, Lamm, Hardcore opens the players, mode and level menus in turn; the auto-selected
     * Normal is then replaced when panel 3 matches Hardcore.
     */
    public void afterGame(Info gameMode, int idxLocal, int idxInet) {
        listLocal.setHighlight(gameMode, idxLocal);
        listInet.setHighlight(gameMode, idxInet);
        
        for (CategoryPanel panel : categoryPanels)
            panel.trySelect(gameMode);
        
        uif.Game.getLeaderboardMgr().requestInetData(true);
    }

    /**
     * A null mode hides both lists and shows the prompt. Otherwise the mode's name is built from
     * translated pieces, and the column headers are chosen by mode: time and points for Herde,
     * points and washed for Salon, points and streak for Styleberatung. Only Herde and Salon add
     * the Hardcore suffix.
     */
    private void tryShowLeaderboard(Info gameMode) {
        currentGameMode = gameMode;
        boolean valid = gameMode != null;
        
        labelSelectplz.setVisible(!valid);
        labelModeName.setVisible(valid);
        listInet.setVisible(valid);
        listLocal.setVisible(valid);
        
        if (valid) {
            Mode mode = null;
            // Fallback header keys, kept only if gameMode.Mode matches none of the cases below.
            String scoreName = "score", secName = "secscore";
            
            String name = "";
            if (gameMode.Coop)
                name += localizer.translate("_LB_Coop2");
            
            switch (gameMode.Mode) {
                case HERDE:
                    name += " " + localizer.translate("_LB_Herde");
                    scoreName = "_LB_Time2";
                    secName = "_LB_Points";
                    mode = Mode.HERDE;
                    switch (gameMode.Level) {
                        case LOW: name += " " + localizer.translate("_LB_Lamm"); break;
                        case MEDIUM: name += " " + localizer.translate("_LB_Nutztier"); break;
                        case HIGH: name += " " + localizer.translate("_LB_Grossbock"); break;
                        default: break;
                    }
                    if (gameMode.Hardcore)
                        name += " " + localizer.translate("_LB_Hardcore");
                    break;
                case SALON:
                    name += " " + localizer.translate("_LB_Salon");
                    scoreName = "_LB_Points";
                    secName = "_LB_Washed";
                    mode = Mode.SALON;
                    switch (gameMode.Level) {
                        case LOW: name += " " + localizer.translate("_LB_Short2"); break;
                        case MEDIUM: name += " " + localizer.translate("_LB_Medium2"); break;
                        case HIGH: name += " " + localizer.translate("_LB_Long2"); break;
                        default: break;
                    }
                    if (gameMode.Hardcore)
                        name += " " + localizer.translate("_LB_Hardcore");
                    break;
                case HATSHOT:
                    name += " " + localizer.translate("_LB_Styleberatung");
                    scoreName = "_LB_Points";
                    secName = "_LB_Streak";
                    mode = Mode.HATSHOT;
                    switch (gameMode.Level) {
                        case LOW: name += " " + localizer.translate("_LB_Short2"); break;
                        case MEDIUM: name += " " + localizer.translate("_LB_Medium2"); break;
                        case HIGH: name += " " + localizer.translate("_LB_Long2"); break;
                        default: break;
                    }
                    break;
                default:
                    break;
            }
            
            scoreName = localizer.translate(scoreName);
            secName = localizer.translate(secName);
            
            labelModeName.setText(name);
            
            listLocal.init(scoreName, secName, mode);
            listInet.init(scoreName, secName, mode);
            
            LeaderboardMgr lbMgr = uif.Game.getLeaderboardMgr();
            listLocal.setEntries(lbMgr.getLocalEntries(gameMode));
            // The internet list is cleared first and filled only at Done, so entries from a
            // previous mode never stay on screen while data is missing.
            listInet.setEntries(new LBEntry[0]);
            if (lbMgr.InetStatus.get() == InternetStatus.Done)
                listInet.setEntries(lbMgr.getInetEntries(gameMode));
        }

        revalidate();
        repaint();
    }

    // ===== now some stuff to make the popup work =====
    
    @Override
    protected void paintComponent(Graphics g) {
        g.drawImage(MediaLib.Img.gameover, 0, 0, null);
    }
    
    // set by the category panels
    private CategoryPanel.CategoryPopup openPopup;
    
    /**
     * Removes the open popup from the overlay, if any, and repaints either way.
     */
    private void onClosePopup() {
        if (openPopup != null) {
            overlayPanel.remove(openPopup.Component);
            openPopup = null;
        }
        
        revalidate();
        repaint();
    }

    /**
     * Closes any open popup first. The new one goes to z-order 0, the front, so it paints over the
     * lists and the other panels.
     */
    private void onOpenPopup(CategoryPanel.CategoryPopup popup) {
        onClosePopup();

        openPopup = popup;
        overlayPanel.add(openPopup.Component);
        overlayPanel.setComponentZOrder(openPopup.Component, 0);
        
        revalidate();
        repaint();
    }

    /**
     * Metrics of the LBCat font, which CategoryPanel.init uses to size the panels. It stays null
     * until init runs.
     */
    private FontMetrics fm;
}
