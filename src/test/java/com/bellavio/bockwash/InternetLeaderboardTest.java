/*
 * Runs one game against a local score server on a free port and checks the internet leaderboard
 * through the game's screens. It covers the list loaded from the server, an upload highlighted at
 * the place the server returns, and a failed upload retried after a lost connection and after a
 * bad answer. The server is started, closed and restarted between tests, and each test leaves the
 * screen that the next one expects, so the order matters. The helpers find components by
 * translated text and send clicks on the event dispatch thread.
 */
package com.bellavio.bockwash;

import static com.bellavio.helpers.ui.awt.SwingTesting.onEdt;
import static javax.swing.SwingUtilities.invokeAndWait;
import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.bockwash.GameMode.EDifficulty;
import com.bellavio.bockwash.GameMode.EDuration;
import com.bellavio.bockwash.GameMode.EMode;
import com.bellavio.bockwash.LeaderboardMgr.UploadResult;
import com.bellavio.bockwash.ui.OverlayPanel;
import com.bellavio.bockwash.ui.TextInput;
import com.bellavio.helpers.ui.awt.SwingTesting;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The internet scoreboard through the running game against the stand-in, which this test starts
 * and stops. One game runs for the whole class, so the jobs run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InternetLeaderboardTest
{
    /**
     * Two boards in different modes, so a score on one must not show on the other.
     */
    static final GameMode SALON_SHORT = new GameMode(false, EMode.SALON, EDifficulty.MEDIUM, EDuration.SHORT, false, false);
    static final GameMode HERDE_EASY = new GameMode(false, EMode.HERDE, EDifficulty.EASY, EDuration.INFINITE, false, false);

    @TempDir
    static Path home;
    static int port;
    static RunningGame game;
    static ScoreServerProcess standIn;

    @BeforeAll
    static void startGame() throws Exception
    {
        // The port is chosen before the game starts, because the leaderboard and update URLs given
        // to the game contain it.
        port = ScoreServerProcess.freePort();
        game = new RunningGame(home.toFile(), ScoreServerProcess.leaderboardsUrl(port), ScoreServerProcess.updateUrl(port));
    }

    @AfterAll
    static void stopAll() throws Exception
    {
        // standIn is null when the last test left no server running.
        if (standIn != null)
            standIn.close();
        // invokeAndWait blocks until shutDown has run on the event dispatch thread.
        invokeAndWait(game.Game::shutDown);
    }

    @Test
    @Order(1)
    void theLeaderboardsScreenShowsTheChosenBoardsInternetList() throws Exception
    {
        // The stand-in is not running yet.
        press(game.find(JButton.class, x -> x.getText().equals(game.text("_Menu_Leaderboards"))));
        // With no server yet, the screen shows the no-connection status; this label is reused to
        // watch the reload.
        final JLabel status = game.find(JLabel.class, x -> x.getText().equals(game.text("_LB_NoConnection")));

        // Starts the server on the game's port; each of the two uploads lands in place 0 of its
        // empty board.
        standIn = new ScoreServerProcess(port, "1.9.0");
        final LeaderboardMgr mgr = game.Game.getLeaderboardMgr();
        assertEquals(0, upload(SALON_SHORT, "Rival", 500, 12).Index);
        assertEquals(0, upload(HERDE_EASY, "Herdsman", 95, 40).Index);
        // Loading again, as the screen does after a game, shows the loading status until the list is in.
        assertEquals(game.text("_LB_RequestingData"), onEdt(() ->
        {
            // The request and the status check share one event dispatch task, so the status is
            // read right after the request.
            mgr.requestInetData(true);
            return status.isShowing() ? status.getText() : null;
        }));
        // The load is done once the status label is hidden.
        SwingTesting.waitFor(() -> status.isShowing() ? null : true);

        // Singleplayer, Salon and short select the board that SALON_SHORT uploads to.
        choose("_LB_Players", "_LB_SP");
        choose("_LB_Mode", "_LB_Salon");
        choose("_LB_Time", "_LB_Short");
        assertEquals(0, inetRow("Rival"));
        assertFalse(game.shows(JLabel.class, x -> x.getText().equals("Herdsman")), "Herdsman is on another board");
        invokeAndWait(() -> game.Game.getUI().toMM());
    }

    @Test
    @Order(2)
    void anUploadedScoreIsHighlightedAtTheServersPlace() throws Exception
    {
        assertFalse(game.Game.getAchievementsMgr().Ach_Onlinewin.isUnlocked());
        gameOver(SALON_SHORT, 300, 7);
        final TextInput name = game.find(TextInput.class, x -> true);
        final JCheckBox box = game.find(JCheckBox.class, x -> true);
        // The name and the ticked upload box are set before OK starts the upload.
        invokeAndWait(() ->
        {
            name.setText("Tester");
            box.setSelected(true);
        });
        press(okButton("_GAOV_OK"));
        game.find(JLabel.class, x -> x.getText().equals(game.text("_GAOV_Success")));

        // Rival's 500 points stay ahead of 300, so the server gives place 1.
        assertEquals(1, inetRow("Tester"));
        // x 20 identifies the labels of the internet list, as in inetRow.
        final JLabel tester = game.find(JLabel.class, x -> x.getText().equals("Tester") && x.getParent().getX() == 20);
        // Row 1 is painted in the highlight, and Rival's row 0 is not.
        assertTrue(highlighted(tester, 1));
        assertFalse(highlighted(tester, 0));
        // The successful upload also unlocks Onlinewin, which was locked at the start.
        assertTrue(game.Game.getAchievementsMgr().Ach_Onlinewin.isUnlocked());
        invokeAndWait(() -> game.Game.getUI().toMM());
    }

    @Test
    @Order(3)
    void aFailedUploadCanBeRetriedWithoutASecondLocalEntry() throws Exception
    {
        // With the server closed, the upload reports no connection.
        standIn.close();
        standIn = null;
        gameOver(HERDE_EASY, 80, 30); // the name and the upload box are kept from the last game
        press(okButton("_GAOV_OK"));
        game.find(JLabel.class, x -> x.getText().equals(game.text("_GAOV_NoConnection")));

        // Answers every path on the same port with status 200 and an HTML body, which the game
        // reports as a server error.
        final HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        broken.createContext("/", exchange ->
        {
            final byte[] bytes = "<html>Internal error</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        broken.start();
        try
        {
            press(okButton("_GAOV_Retry"));
            game.find(JLabel.class, x -> x.getText().equals(game.text("_GAOV_ServerError")));
        }
        finally
        {
            // Stopped in finally so that the port is free for the server started next.
            broken.stop(0);
        }

        standIn = new ScoreServerProcess(port, "1.9.0");
        // The retry succeeds, and since Herde ranks lower values first, 80 beats Herdsman's 95 and
        // takes place 0.
        press(okButton("_GAOV_Retry"));
        game.find(JLabel.class, x -> x.getText().equals(game.text("_GAOV_Success")));
        assertEquals(0, inetRow("Tester"));
        // The retries added no local entry beyond the one from the first OK.
        assertEquals(1, onEdt(() -> game.Game.getLeaderboardMgr().getLocalEntries(HERDE_EASY.Info).length));
    }

    private static UploadResult upload(final GameMode mode, final String name, final int score, final int secScore) throws Exception
    {
        // The upload starts on the event dispatch thread and completes a future, so this thread
        // waits up to 20 seconds.
        final CompletableFuture<UploadResult> result = new CompletableFuture<>();
        invokeAndWait(() -> game.Game.getLeaderboardMgr().uploadScoreAsync(mode, name, score, secScore, false).await(result::complete));
        return result.get(20, TimeUnit.SECONDS);
    }

    /** The end of a game, as GameState reports it when the game is over. */
    private static void gameOver(final GameMode mode, final int score, final int secScore) throws Exception
    {
        invokeAndWait(() -> game.Game.getUI().onGameOver(mode, score, secScore, false));
    }

    private static JButton okButton(final String key) throws Exception
    {
        // Only an enabled button with that caption matches.
        return game.find(JButton.class, x -> x.getText().equals(game.text(key)) && x.isEnabled());
    }

    private static void press(final JButton button) throws Exception
    {
        invokeAndWait(() -> button.doClick());
    }

    /** The row of the internet list (the one on the left) that shows the name. */
    private static int inetRow(final String name) throws Exception
    {
        final JLabel label = game.find(JLabel.class, x -> x.getText().equals(name) && x.getParent().getX() == 20);
        // Rows start at y 40 and are 36 high, so a label at y 112 gives (112 - 40) / 36 = 2.
        return (label.getY() - 40) / 36;
    }

    /** Whether the row of the list is painted in the highlight colour, (200, 200, 110) at alpha 100. */
    private static boolean highlighted(final JLabel inList, final int row) throws Exception
    {
        final Color color = onEdt(() ->
        {
            final Component list = inList.getParent();
            // Paints the list into an ARGB image and samples x 2, one pixel below the row's top;
            // row 1 gives y 77.
            final BufferedImage image = new BufferedImage(list.getWidth(), list.getHeight(), BufferedImage.TYPE_INT_ARGB);
            list.paint(image.getGraphics());
            return new Color(image.getRGB(2, 41 + 36 * row), true);
        });
        // Each colour channel may be off by 2, and alpha is not compared.
        return Math.abs(color.getRed() - 200) <= 2 && Math.abs(color.getGreen() - 200) <= 2 && Math.abs(color.getBlue() - 110) <= 2;
    }

    /** Clicks the leaderboards category that asks for the title, then the option in its popup. */
    private static void choose(final String titleKey, final String optionKey) throws Exception
    {
        // Category titles show the translated text in parentheses.
        final JLabel title = game.find(JLabel.class, x -> x.getText().equals("( " + game.text(titleKey) + " )"));
        // Enter, press and release at x 5 open the category's choices.
        click(title.getParent(), 5, MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED);
        // Labels two levels inside an OverlayPanel are skipped.
        final JLabel option = game.find(JLabel.class, x -> x.getText().equals(game.text(optionKey))
                && !(x.getParent().getParent() instanceof OverlayPanel));
        final Component row = option.getParent();
        // A release 5 pixels into the option's row, sent to the row's container, selects it.
        click(row.getParent(), row.getY() + 5, MouseEvent.MOUSE_RELEASED);
    }

    private static void click(final Component target, final int y, final int... ids) throws Exception
    {
        invokeAndWait(() ->
        {
            for (final int id : ids)
                target.dispatchEvent(new MouseEvent(target, id, System.currentTimeMillis(), 0, 5, y, 1, false, MouseEvent.BUTTON1));
        });
    }
}
