/*
 * Checks two rules without a window. The local leaderboard ranks each mode on its own, keeps ten
 * entries per mode and reloads them from the hidden settings files. Loading settings never leaves
 * both players on one control.
 */
package com.bellavio.bockwash;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.bockwash.GameMode.EDifficulty;
import com.bellavio.bockwash.GameMode.EDuration;
import com.bellavio.bockwash.GameMode.EMode;
import com.bellavio.bockwash.Settings.Control;
import com.bellavio.helpers.MiscIO;
import com.bellavio.helpers.localizer.Localizer;
import com.bellavio.iogame.PropDBSettingsProvider;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameRulesTest
{
    @TempDir
    Path dir;

    @Test
    void localScoresAreRankedPerModeCutToTenAndKeptForTheNextStart() throws Exception
    {
        LeaderboardMgr board = new LeaderboardMgr(new HiddenSettingsMgr(dir.toFile()), new Localizer("english"));
        GameMode herde = new GameMode(false, EMode.HERDE, EDifficulty.EASY, EDuration.INFINITE, false, false);
        GameMode salon = new GameMode(false, EMode.SALON, EDifficulty.MEDIUM, EDuration.SHORT, false, false);
        // Fills both boards with ten entries each, scores 101 to 110.
        for (int i = 1; i <= 10; i++)
        {
            board.submitScore(herde, "h" + i, 100 + i, 0, false);
            board.submitScore(salon, "s" + i, 100 + i, 0, false);
        }
        // Herde ranks the shorter time first, the timed modes the higher score
        assertEquals(0, board.submitScore(herde, "fast", 50, 0, false));
        // -1 means no place: 500 is slower than all ten Herde times, and 50 is lower than all ten
        // Salon scores.
        assertEquals(-1, board.submitScore(herde, "slow", 500, 0, false));
        assertEquals(0, board.submitScore(salon, "best", 500, 0, false));
        assertEquals(-1, board.submitScore(salon, "low", 50, 0, false));
        // on equal scores the higher secondary score ranks first
        assertEquals(1, board.submitScore(herde, "secondary", 101, 5, false));
        // A run flagged by the last argument is refused with -1, although score 1 would rank
        // first.
        assertEquals(-1, board.submitScore(herde, "cheat", 1, 0, true));

        // A new manager loads what was written, as the next start would.
        HiddenSettingsMgr reloaded = new HiddenSettingsMgr(dir.toFile());
        reloaded.load();
        LeaderboardMgr.LBEntry[] entries = new LeaderboardMgr(reloaded, new Localizer("english")).getLocalEntries(herde.Info);
        // Ten remain: fast, then secondary ahead of h1's equal 101, then h1 to h8; h10 and h9 were
        // pushed off.
        assertEquals(10, entries.length);
        assertEquals("fast", entries[0].Name);
        assertEquals("secondary", entries[1].Name);
        assertEquals("h1", entries[2].Name);
        assertEquals("h8", entries[9].Name);
    }

    @Test
    void bothPlayersNeverGetOneControl() throws Exception
    {
        // Both controls are written as WASD, so load must correct one of them.
        MiscIO.writeText(new File(dir.toFile(), "settings.propdb"), ".control1=WASD\n.control2=WASD\n");
        Settings settings = new Settings();
        settings.init(new PropDBSettingsProvider(dir.toFile()));
        settings.load();
        assertEquals(Control.WASD, settings.control1);
        // Player one keeps WASD and player two is moved to Arrows.
        assertEquals(Control.Arrows, settings.control2);
    }
}
