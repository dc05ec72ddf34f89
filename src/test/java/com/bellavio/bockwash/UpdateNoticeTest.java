package com.bellavio.bockwash;

import static javax.swing.SwingUtilities.invokeAndWait;

import java.nio.file.Path;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update notice: the game started against the stand-in, which offers a newer version.
 * UpdateNoticeSameVersionTest offers the game's own, in a JVM of its own, since a JVM runs one game.
 */
class UpdateNoticeTest
{
    @TempDir
    Path home;

    @Test
    void aNewerVersionShowsTheUpdatePanel() throws Exception
    {
        final int port = ScoreServerProcess.freePort();
        try (ScoreServerProcess standIn = new ScoreServerProcess(port, "2.0.0"))
        {
            final RunningGame game = new RunningGame(home.toFile(), ScoreServerProcess.leaderboardsUrl(port), ScoreServerProcess.updateUrl(port));
            game.find(JLabel.class, x -> x.getText().equals(game.text("_UpdateAvailable")));
            game.find(JLabel.class, x -> x.getText().equals("BockWash 2.0.0"));
            game.find(JLabel.class, x -> x.getText().contains("BockWash 2.0.0 is out"));
            invokeAndWait(game.Game::shutDown);
        }
    }
}
