package com.bellavio.bockwash;

import static javax.swing.SwingUtilities.invokeAndWait;
import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.ui.awt.SwingTesting;

import java.nio.file.Path;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The update notice when the stand-in offers the game's own version, 1.9.0. */
class UpdateNoticeSameVersionTest
{
    @TempDir
    Path home;

    @Test
    void theSameVersionShowsNoUpdatePanel() throws Exception
    {
        final int port = ScoreServerProcess.freePort();
        try (ScoreServerProcess standIn = new ScoreServerProcess(port, "1.9.0"))
        {
            final RunningGame game = new RunningGame(home.toFile(), ScoreServerProcess.leaderboardsUrl(port), ScoreServerProcess.updateUrl(port));
            // The result is handled on the Swing thread, where the panel would be added in the same step.
            SwingTesting.waitFor(() -> game.Game.Settings.shouldCheckForUpdates() ? null : true);
            assertFalse(game.shows(JLabel.class, x -> x.getText().equals(game.text("_UpdateAvailable"))));
            invokeAndWait(game.Game::shutDown);
        }
    }
}
