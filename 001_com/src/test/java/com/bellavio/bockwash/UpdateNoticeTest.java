package com.bellavio.bockwash;

import static javax.swing.SwingUtilities.invokeAndWait;
import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;
import com.bellavio.helpers.game.UpdateChecker;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The update notice: the game started against the stand-in, which offers a version of the test's choosing. */
class UpdateNoticeTest
{
    @TempDir
    Path home;

    @Test
    void onlyANewerSignedVersionShowsTheUpdatePanel() throws Exception
    {
        final int port = ScoreServerProcess.freePort();
        final String version;
        try (ScoreServerProcess standIn = new ScoreServerProcess(port, "2.0.0"))
        {
            final RunningGame game = new RunningGame(home.toFile(), ScoreServerProcess.leaderboardsUrl(port), ScoreServerProcess.updateUrl(port));
            game.find(JLabel.class, x -> x.getText().equals(game.text("_UpdateAvailable")));
            game.find(JLabel.class, x -> x.getText().equals("BockWash 2.0.0"));
            game.find(JLabel.class, x -> x.getText().contains("BockWash 2.0.0 is out"));
            version = game.Game.getVersion();
            invokeAndWait(game.Game::shutDown);

            // A file without the signature: the stand-in's scoreboard list, holding one entry.
            final String entry = Base64.getEncoder().encodeToString("MS45LjA=|VGVzdGVy|300|7|10".getBytes(StandardCharsets.UTF_8));
            try (InputStream in = new URL(ScoreServerProcess.leaderboardsUrl(port) + "?submit=" + entry).openStream())
            {
                assertEquals("0", new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
            }
            assertFalse(check(ScoreServerProcess.leaderboardsUrl(port) + "?showdata=1&version=1.9.0", version).Successful);
        }

        // The game shows the panel only for a result that is successful and has a new version;
        // the same and an older version, checked as the game checks at its start, give none.
        for (final String offered : new String[] {version, "1.8.5"})
        {
            final int otherPort = ScoreServerProcess.freePort();
            try (ScoreServerProcess standIn = new ScoreServerProcess(otherPort, offered))
            {
                final UpdateChecker.Result result = check(ScoreServerProcess.updateUrl(otherPort), version);
                assertTrue(result.Successful);
                assertFalse(result.HasNewVersion, offered);
            }
        }
    }

    private static UpdateChecker.Result check(final String url, final String currentVersion) throws Exception
    {
        final ThreadDispatcher dispatcher = ThreadDispatcher.runOnNewThread("test", false);
        final CompletableFuture<UpdateChecker.Result> result = new CompletableFuture<>();
        dispatcher.dispatch(() -> UpdateChecker.checkForUpdatesAsync(url, BockWash.UPDATE_SIGNATURE, currentVersion).await(result::complete));
        try
        {
            return result.get(20, TimeUnit.SECONDS);
        }
        finally
        {
            dispatcher.dispose();
        }
    }
}
