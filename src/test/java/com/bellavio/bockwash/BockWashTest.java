/*
 * Drives one running game through its real Swing window, from the main menu through languages,
 * mode menus, play, pause and options, game over, leaderboards, an achievement, help, control
 * settings, fullscreen and screenshots, to closing the window. State carries from each test to the
 * next: each test relies on the screen and settings the one before it left, so @Order must stay
 * consistent when tests are added or moved. The helpers find components by type and translated
 * caption and send synthetic mouse and key events on the event dispatch thread. Persistence is
 * checked by reading the saved propdb files back.
 */
package com.bellavio.bockwash;

import static com.bellavio.helpers.ui.awt.SwingTesting.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.bockwash.GameMode.EDifficulty;
import com.bellavio.bockwash.GameMode.EDuration;
import com.bellavio.bockwash.GameMode.EMode;
import com.bellavio.bockwash.entities.Wasserbombe;
import com.bellavio.bockwash.ui.ReadMeOverlayPanel;
import com.bellavio.bockwash.ui.screens.ScreenGameOver;
import com.bellavio.bockwash.ui.screens.ScreenHelp;
import com.bellavio.bockwash.ui.screens.ScreenIngame;
import com.bellavio.bockwash.ui.screens.ScreenLeaderboards;
import com.bellavio.bockwash.ui.screens.ScreenMainMenu;
import com.bellavio.helpers.MiscIO;
import com.bellavio.iogame.ui.awt.GenericWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Plays the game as main starts it, through its window, under xvfb-run with the sound stand-in.
 * One game per JVM, so the jobs run in order on it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BockWashTest
{
    /**
     * Temporary directory set as user.home before the game is created.
     */
    static Path home;
    static BockWash game;
    /**
     * Every title the frame takes, in order, recorded by the listener added in start.
     */
    static final List<String> titles = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception
    {
        home = Files.createTempDirectory("bockwash-home");
        System.setProperty("user.home", home.toString());
        // The default locale is German, so the first test can assert that German is chosen as the
        // system language.
        Locale.setDefault(Locale.GERMANY);
        game = new BockWash();
        game.start(new String[0]);
        // getUI is null until the interface exists, so these waits keep the later calls on the
        // frame from failing.
        waitFor(() -> game.getUI());
        waitFor(() -> showing(ScreenMainMenu.class));
        // The listener is added on the event dispatch thread once the main menu shows, so it only
        // sees title changes from then on.
        onEdt(() -> { game.getUI().Window.Frame.addPropertyChangeListener("title", e -> titles.add((String) e.getNewValue())); return null; });
    }

    @Test
    @Order(1)
    void startsOnTheMainMenuInTheSystemLanguageAndTheTitleShowsSaving() throws Exception
    {
        // The content pane is measured, not the frame, so borders and the title bar do not affect
        // the expected 1200 by 700.
        assertEquals(new java.awt.Dimension(1200, 700), onEdt(() -> game.getUI().Window.Frame.getContentPane().getSize()));
        assertEquals("german", game.Localizer.DefaultLanguage.get().Name);
        assertNotNull(button("_Menu_Singleplayer"));
        onEdt(() -> { game.Settings.save(); return null; });
        // the title shows the saving, then goes back once it is written
        waitFor(() -> titles.contains("BockWash (saving)") && titles.get(titles.size() - 1).equals("BockWash") ? true : null);
    }

    @Test
    @Order(2)
    void languagesSwitchEveryTextAndAreKeptAndTheHiddenSpotPicksTheJoke() throws Exception
    {
        // The German caption is kept so the switch can be shown to change it.
        String german = text("_Menu_Singleplayer");
        onEdt(() -> { game.setLanguage(game.Localizer.getLanguage("english")); return null; });
        assertNotEquals(german, text("_Menu_Singleplayer"));
        assertEquals("Singleplayer", button("_Menu_Singleplayer").getText());
        // The choice is written to settings.propdb, which is polled until the English entry
        // appears.
        waitFor(() -> settingsFile().contains(".Language=english") ? true : null);

        // A press at this point on the main menu selects the phjockl language, as the next line
        // asserts.
        press(showing(ScreenMainMenu.class), 1054, 188);
        assertEquals("phjockl", game.Localizer.DefaultLanguage.get().Name);
        // English is restored so that later lookups by translated caption match what the window
        // shows.
        onEdt(() -> { game.setLanguage(game.Localizer.getLanguage("english")); return null; });
    }

    @Test
    @Order(3)
    void modeMenusOfferWhatEachModeAllows() throws Exception
    {
        // Coop offers HerdeWaschen but not Zen; each Back returns to the menu before the next mode
        // is opened.
        click("_Menu_Coop");
        assertNotNull(button("_Menu_HerdeWaschen"));
        assertNull(button("_Menu_Zen"));
        click("_Menu_Back");
        click("_Menu_Singleplayer");
        click("_Menu_Waschzeit");
        for (String key : List.of("_Menu_Kurz", "_Menu_Mittel", "_Menu_Lang", "_Menu_Hardcore", "_Menu_Training"))
            assertNotNull(button(key), key);
        click("_Menu_Back");
        click("_Menu_Styleberatung");
        // The Styleberatung duration menu has no Hardcore entry, unlike the Waschzeit menu.
        assertNull(button("_Menu_Hardcore"));
        click("_Menu_Back");
        // The HerdeWaschen difficulty menu is left open for the next test, which clicks Lamm.
        click("_Menu_HerdeWaschen");
        for (String key : List.of("_Menu_Lamm", "_Menu_Nutztier", "_Menu_Grossbock", "_Menu_Hardcore", "_Menu_Training"))
            assertNotNull(button(key), key);
    }

    @Test
    @Order(4)
    void aGameRunsAndTheMouseShootsOnRelease() throws Exception
    {
        // Lamm, from the menu the previous test left open, starts Herde mode on easy.
        click("_Menu_Lamm");
        ScreenIngame screen = showing(ScreenIngame.class);
        GameState state = game.getGameState();
        assertEquals(EMode.HERDE, state.GameMode.Mode);
        assertEquals(EDifficulty.EASY, state.GameMode.Difficulty);
        // Waits until the world holds more than three objects before shooting.
        waitFor(() -> state.Objects.size() > 3 ? true : null);

        // A press alone must not create a Wasserbombe; only the release that follows does.
        press(screen, 600, 300);
        assertFalse(onEdt(() -> has(state, Wasserbombe.class)));
        release(screen, 600, 300);
        waitFor(() -> has(state, Wasserbombe.class) ? true : null);
    }

    @Test
    @Order(5)
    void pPausesAndEscapeOpensTheOptionsWithBackToGame() throws Exception
    {
        ScreenIngame screen = showing(ScreenIngame.class);
        // P acts on key release and toggles pause, so two releases leave the game running again.
        key(screen, KeyEvent.KEY_RELEASED, KeyEvent.VK_P, 0);
        assertTrue(game.getGameState().isPaused());
        key(screen, KeyEvent.KEY_RELEASED, KeyEvent.VK_P, 0);
        assertFalse(game.getGameState().isPaused());

        // Escape shows a ScreenMainMenu that offers Quit, the options view used during a game.
        key(screen, KeyEvent.KEY_RELEASED, KeyEvent.VK_ESCAPE, 0);
        assertNotNull(showing(ScreenMainMenu.class));
        assertNotNull(button("_Menu_Quit"));
        // Ticks the frame rate box there; Back then returns to the same running game.
        click("_Settings_FPSShow");
        click("_Menu_Back");
        assertNotNull(showing(ScreenIngame.class));
        // Back applies the ticked box to the running game, which then draws the frame rate.
        Field drawFPS = GameState.class.getDeclaredField("drawFPS");
        // drawFPS is private, so reflection reads it.
        drawFPS.setAccessible(true);
        assertTrue(drawFPS.getBoolean(game.getGameState()));
    }

    @Test
    @Order(6)
    void aGameEndedWithCtrlEIsNotSaved() throws Exception
    {
        GameMode mode = game.getGameState().GameMode;
        // Ctrl+E is sent as a KEY_PRESSED event with the control mask.
        key(showing(ScreenIngame.class), KeyEvent.KEY_PRESSED, KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK);
        waitFor(() -> showing(ScreenGameOver.class));
        // The game state is already cleared once the game-over screen shows.
        assertNull(game.getGameState());
        click("_GAOV_OK");
        assertNotNull(showing(ScreenMainMenu.class));
        // The mode was captured before the game ended, and its local board has no entries, so the
        // ended game was not recorded.
        assertEquals(0, game.getLeaderboardMgr().getLocalEntries(mode.Info).length);
    }

    @Test
    @Order(7)
    void gameOverKeepsTheNameAndStoresTheScoreInTheLocalTopTen() throws Exception
    {
        // Calls the game-over handler directly with score 1234 and secondary score 7, without any
        // play.
        GameMode mode = new GameMode(false, EMode.SALON, EDifficulty.MEDIUM, EDuration.SHORT, false, false);
        onEdt(() -> { game.getUI().onGameOver(mode, 1234, 7, false); return null; });
        ScreenGameOver screen = showing(ScreenGameOver.class);
        onEdt(() ->
        {
            find(screen, JTextField.class, x -> true).setText("Tester");
            // Unticks the upload box, found by its translated caption, so the choice is stored as
            // false.
            find(screen, AbstractButton.class, x -> text("_GAOV_UploadHighscore").equals(x.getText())).setSelected(false);
            return null;
        });
        click("_GAOV_OK");
        // OK leads to the leaderboards screen, which the next test reads.
        assertNotNull(showing(ScreenLeaderboards.class));
        LeaderboardMgr.LBEntry[] entries = game.getLeaderboardMgr().getLocalEntries(mode.Info);
        assertEquals(1, entries.length);
        assertEquals("Tester", entries[0].Name);
        assertEquals(1234, entries[0].Score);
        assertEquals("Tester", game.Settings.PlayerName);
        assertFalse(game.Settings.submitInet);
    }

    @Test
    @Order(8)
    void theLeaderboardsListTheSavedScoreWithItsDate() throws Exception
    {
        // makeDate is given the current time in seconds; the saved entry is expected to show
        // today's formatted date.
        String date = game.getLeaderboardMgr().makeDate(System.currentTimeMillis() / 1000);
        // Each of name, score and date must appear on a showing label, retried until the screen
        // has laid them out.
        for (String shown : List.of("Tester", "1234", date))
            waitFor(() -> find(window(), JLabel.class, x -> x.isShowing() && shown.equals(x.getText())));
    }

    @Test
    @Order(9)
    void anUnlockShowsThePopupAndIsSaved() throws Exception
    {
        // Unlocking on the event dispatch thread shows the popup on the frame's glass pane.
        onEdt(() -> { game.getAchievementsMgr().Ach_Firstwash.unlock(); return null; });
        assertTrue(onEdt(() -> game.getUI().Window.Frame.getGlassPane().isVisible()));
        // The unlock is stored in hidden.propdb as a Firstwash block with a tab-indented unlocked
        // flag.
        assertTrue(MiscIO.readText(new File(game.Settings.getSettingsPath(), "hidden.propdb")).contains("\t+Firstwash\n\t\t.unlocked=true"));
    }

    @Test
    @Order(10)
    void readingHelpToTheLastPageRemovesTheReadMeBubbleForGood() throws Exception
    {
        // toMM returns to the main menu, where the read-me bubble still shows because help has not
        // been read.
        onEdt(() -> { game.getUI().toMM(); return null; });
        assertTrue(onEdt(() -> find(showing(ScreenMainMenu.class), ReadMeOverlayPanel.class, x -> true).isVisible()));
        click("_Menu_Help");
        ScreenHelp help = showing(ScreenHelp.class);
        // Five clicks on » move from the first page to the sixth.
        for (int page = 1; page < 6; page++)
            onEdt(() -> { find(help, AbstractButton.class, x -> "»".equals(x.getText())).doClick(); return null; });
        assertTrue(game.Settings.helpRead);
        // Waits for the flag to reach settings.propdb before the menu is rebuilt.
        waitFor(() -> settingsFile().contains(".helpRead=true") ? true : null);
        onEdt(() -> { game.getUI().toMM(); return null; });
        // A fresh main menu no longer shows the bubble.
        assertFalse(onEdt(() -> find(showing(ScreenMainMenu.class), ReadMeOverlayPanel.class, x -> true).isVisible()));
    }

    @Test
    @Order(11)
    void optionsNeverGiveBothPlayersOneControlAndAreSavedOnBack() throws Exception
    {
        click("_Menu_Settings");
        // Collects the showing combo boxes and sorts them top to bottom, so index 0 holds the
        // first player's control.
        List<JComboBox<?>> combos = onEdt(() ->
        {
            List<JComboBox<?>> found = new ArrayList<>();
            collect(window(), found);
            found.sort(java.util.Comparator.comparingInt(Component::getY));
            return found;
        });
        assertEquals(2, combos.size());
        assertEquals(2, combos.get(1).getItemCount());
        // Picks whichever index the first box does not hold; a selection of 0 gives 1.
        int other = combos.get(0).getSelectedIndex() == 0 ? 1 : 0;
        onEdt(() -> { combos.get(0).setSelectedIndex(other); return null; });
        // Changing player one's control must not leave player two on the same one, and player
        // two's list still has two items.
        assertNotEquals(game.Settings.control1, game.Settings.control2);
        assertEquals(2, combos.get(1).getItemCount());
        String control1 = game.Settings.control1.name();
        click("_Menu_Back");
        // The trailing newline makes the match exact, so a value that merely starts with the name
        // does not count.
        waitFor(() -> settingsFile().contains(".control1=" + control1 + "\n") ? true : null);
    }

    @Test
    @Order(12)
    void theFullscreenButtonTogglesAndTheScreenshotKeySavesAPng() throws Exception
    {
        GenericWindow window = game.getUI().Window;
        GraphicsDevice screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        click("_Display_Fullscreen");
        assertTrue(window.Frame.isUndecorated());
        // Fullscreen makes the frame undecorated and the device's full-screen window; Windowed
        // undoes both.
        assertSame(window.Frame, screen.getFullScreenWindow());
        click("_Display_Windowed");
        assertFalse(window.Frame.isUndecorated());
        assertNull(screen.getFullScreenWindow());

        onEdt(() ->
        {
            JComponent content = (JComponent) window.Frame.getContentPane();
            // The screenshot key is looked up in the content pane's focused-window input map, and
            // its action is run directly.
            Object name = content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(GenericWindow.SCREENSHOT_KEY, 0));
            content.getActionMap().get(name).actionPerformed(new ActionEvent(content, 0, ""));
            return null;
        });
        // Exactly one file is expected, so the screenshots folder in this temporary home must hold
        // nothing else.
        assertEquals(1, game.Settings.getScreenshotsPath().listFiles().length);
    }

    @Test
    @Order(13)
    void closingTheWindowShutsTheGameDownAfterPendingSaves() throws Exception
    {
        onEdt(() ->
        {
            // A save is queued just before the close, so shutdown has pending work to finish.
            game.Settings.save();
            window().dispatchEvent(new WindowEvent(window(), WindowEvent.WINDOW_CLOSING));
            return null;
        });
        // isStopped is already true when dispatchEvent returns; ShutdownDone completes later.
        assertTrue(game.isStopped());
        waitFor(() -> game.ShutdownDone.isCompleted() ? true : null);
        // After ShutdownDone, no save is still running and the frame is no longer displayable.
        assertFalse(game.Saving.get());
        assertFalse(onEdt(() -> window().isDisplayable()));
    }

    // --- helpers ---

    @SuppressWarnings("rawtypes")
    private static void collect(Container root, List<JComboBox<?>> found)
    {
        // Walks the tree depth-first; only showing boxes are added, so hidden screens add none.
        for (Component c : root.getComponents())
        {
            if (c instanceof JComboBox && c.isShowing()) found.add((JComboBox) c);
            if (c instanceof Container) collect((Container) c, found);
        }
    }

    private static java.awt.Window window()
    {
        return game.getUI().Window.Frame;
    }

    private static String settingsFile() throws Exception
    {
        return MiscIO.readText(new File(game.Settings.getSettingsPath(), "settings.propdb"));
    }

    private static String text(String key)
    {
        // Translated in the game's current language, so captions only match after the language is
        // set.
        return game.Localizer.translate(key);
    }

    private static boolean has(GameState state, Class<?> type)
    {
        return state.Objects.stream().anyMatch(type::isInstance);
    }

    /** The showing button or checkbox whose caption is the translated key. */
    private static AbstractButton button(String key) throws Exception
    {
        return onEdt(() -> find(window(), AbstractButton.class, x -> x.isShowing() && text(key).equals(x.getText())));
    }

    private static void click(String key) throws Exception
    {
        // Waits until the button shows, clicks it on the event dispatch thread, then runs an empty
        // task there so that events posted by the click are handled before returning.
        AbstractButton button = waitFor(() -> button(key));
        onEdt(() -> { button.doClick(); return null; });
        onEdt(() -> null);
    }

    private static void press(Component c, int x, int y) throws Exception
    {
        mouse(c, MouseEvent.MOUSE_PRESSED, x, y);
    }

    private static void release(Component c, int x, int y) throws Exception
    {
        mouse(c, MouseEvent.MOUSE_RELEASED, x, y);
    }

    private static void mouse(Component c, int id, int x, int y) throws Exception
    {
        // Each event is a single left-button click with the button-down mask, dispatched straight
        // to the component.
        onEdt(() -> { c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)); return null; });
    }

    private static void key(Component c, int id, int code, int modifiers) throws Exception
    {
        // Key events carry no character, only the key code and modifiers.
        onEdt(() -> { c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED)); return null; });
    }

    /** The showing component of that type in the window, or null. */
    private static <T extends Component> T showing(Class<T> type) throws Exception
    {
        // Only a showing component matches, so this also tells which screen is on view.
        return onEdt(() -> find(window(), type, Component::isShowing));
    }
}
