package com.bellavio.bockwash;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.bockwash.GameMode.EDifficulty;
import com.bellavio.bockwash.GameMode.EDuration;
import com.bellavio.bockwash.GameMode.EMode;
import com.bellavio.bockwash.GameMode.Level;
import com.bellavio.bockwash.Settings.Control;
import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;
import com.bellavio.helpers.localizer.Localizer;
import com.bellavio.iogame.PropDBSettingsProvider;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameRulesTest {

	@TempDir
	Path dir;

	@Test
	void theLevelFollowsTheDifficultyInHerdeAndTheDurationInTheTimedModes() {
		assertEquals(Level.LOW, new GameMode(false, EMode.HERDE, EDifficulty.EASY, EDuration.INFINITE, false, false).Info.Level);
		assertEquals(Level.HIGH, new GameMode(false, EMode.HERDE, EDifficulty.HARD, EDuration.INFINITE, false, false).Info.Level);
		assertEquals(Level.HIGH, new GameMode(false, EMode.SALON, EDifficulty.MEDIUM, EDuration.LONG, false, false).Info.Level);
		assertEquals(Level.LOW, new GameMode(true, EMode.HATSHOT, EDifficulty.MEDIUM, EDuration.SHORT, false, false).Info.Level);

		GameMode.Info info = new GameMode(true, EMode.SALON, EDifficulty.MEDIUM, EDuration.MEDIUM, true, false).Info;
		assertEquals(new GameMode.Info(EMode.SALON, Level.MEDIUM, true, true), info);
		assertEquals(new GameMode.Info(EMode.SALON, Level.MEDIUM, true, true).hashCode(), info.hashCode());
		assertNotEquals(new GameMode.Info(EMode.SALON, Level.MEDIUM, false, true), info);
		assertNotEquals(new GameMode.Info(EMode.SALON, Level.MEDIUM, true, false), info);
	}

	@Test
	void localScoresAreRankedPerModeCutToTenAndKeptForTheNextStart() throws Exception {
		LeaderboardMgr board = new LeaderboardMgr(new HiddenSettingsMgr(dir.toFile()), new Localizer("english"));
		GameMode herde = new GameMode(false, EMode.HERDE, EDifficulty.EASY, EDuration.INFINITE, false, false);
		GameMode salon = new GameMode(false, EMode.SALON, EDifficulty.MEDIUM, EDuration.SHORT, false, false);
		for (int i = 1; i <= 10; i++) {
			board.submitScore(herde, "h" + i, 100 + i, 0, false);
			board.submitScore(salon, "s" + i, 100 + i, 0, false);
		}
		// Herde ranks the shorter time first, the timed modes the higher score
		assertEquals(0, board.submitScore(herde, "fast", 50, 0, false));
		assertEquals(-1, board.submitScore(herde, "slow", 500, 0, false));
		assertEquals(0, board.submitScore(salon, "best", 500, 0, false));
		assertEquals(-1, board.submitScore(salon, "low", 50, 0, false));
		// on equal scores the higher secondary score ranks first
		assertEquals(1, board.submitScore(herde, "secondary", 101, 5, false));
		assertEquals(-1, board.submitScore(herde, "cheat", 1, 0, true));

		HiddenSettingsMgr reloaded = new HiddenSettingsMgr(dir.toFile());
		reloaded.load();
		LeaderboardMgr.LBEntry[] entries = new LeaderboardMgr(reloaded, new Localizer("english")).getLocalEntries(herde.Info);
		assertEquals(10, entries.length);
		assertEquals("fast", entries[0].Name);
		assertEquals("secondary", entries[1].Name);
		assertEquals("h1", entries[2].Name);
		assertEquals("h8", entries[9].Name);
	}

	@Test
	void settingsAreKeptAndBothPlayersNeverGetOneControl() throws Exception {
		Settings settings = new Settings();
		settings.init(new PropDBSettingsProvider(dir.toFile()));
		settings.control1 = Control.WASD;
		settings.control2 = Control.WASD;
		settings.particles = 40;
		settings.PlayerName = "Sam";
		ThreadDispatcher dispatcher = ThreadDispatcher.runOnNewThread("save", false);
		dispatcher.dispatchCreateWaiter(settings::save).waitBlocking();
		while (dispatcher.dispatchCreateGetWaiter(settings.Saving::get).waitBlocking()) Thread.sleep(20);
		dispatcher.dispose();

		Settings loaded = new Settings();
		loaded.init(new PropDBSettingsProvider(dir.toFile()));
		loaded.load();
		assertEquals(40, loaded.particles);
		assertEquals("Sam", loaded.PlayerName);
		assertEquals(Control.WASD, loaded.control1);
		assertEquals(Control.Arrows, loaded.control2);
	}
}
