/*
 * Tests GameSettings persistence with a PropDB file under a temporary home directory. TestSettings
 * adds fields that go through rw and one that is read only through read. Saves run on a
 * ThreadDispatcher and are awaited through the Saving value, and a corrupt file must reach
 * ErrorHandler. A Game that loads its settings first must report a fatal error on such a file and
 * stop before initialize runs.
 */
package com.bellavio.iogame;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.MiscIO;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;
import com.bellavio.iogame.saveload.IKVRW;
import com.bellavio.iogame.saveload.IKVRead;
import com.bellavio.propdb.PropDB;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameSettingsTest {

	/**
	 * Static so that BeforeAll can put it in user.home; the settings file is expected under it in
	 * .bellavio/TestGame.
	 */
	@TempDir
	static Path home;

	private final ThreadDispatcher dispatcher = ThreadDispatcher.runOnNewThread("settings test", false);
	/**
	 * Collects everything the settings report to ErrorHandler; the tests assert on it.
	 */
	private final List<Throwable> errors = new ArrayList<>();

	enum Control { Mouse, WASD, Arrows }

	static class TestSettings extends GameSettings {
		Control control = Control.Mouse;
		int volume = 80;
		boolean hqRender;

		@Override
		protected void read(IKVRead kv) {
			super.read(kv);
			// hqRender goes only through read, so save never writes it; the first test checks both
			// directions.
			hqRender = kv.getBool("hqRender", hqRender);
		}

		@Override
		protected void rw(IKVRW rw) {
			super.rw(rw);
			control = rw.rwValueNotNull("control", control, Control.values());
			volume = rw.rwInt("volume", volume);
		}
	}

	/** Loads its settings before it starts. */
	class LoadFirstGame extends Game<GameSettings> {
		/**
		 * Completed by onFatalError so the test thread can wait for it.
		 */
		final CompletableFuture<Throwable> fatalError = new CompletableFuture<>();
		boolean initialized;

		@Override
		protected boolean mustLoadSettingsFirst() { return true; }

		@Override
		protected void initialize() { initialized = true; }

		/**
		 * The game runs on the test's dispatcher, which is disposed after each test.
		 */
		@Override
		protected Dispatcher createDispatcher() { return dispatcher; }

		@Override
		public String getVersion() { return "1.0"; }

		@Override
		protected void onUpdateFound(String newestVersion, String otherData) { }

		@Override
		protected void onFatalError(Throwable exception) { fatalError.complete(exception); }
	}

	@BeforeAll
	static void setHome() {
		System.setProperty("user.home", home.toString());
	}

	@AfterEach
	void stop() {
		dispatcher.dispose();
	}

	private TestSettings create() {
		TestSettings settings = new TestSettings();
		// The version and game name are set first, because the provider below is built from
		// getSettingsPath.
		settings.init("1.0", "TestGame");
		settings.init(new PropDBSettingsProvider(settings.getSettingsPath()));
		settings.ErrorHandler = errors::add;
		return settings;
	}

	/** Runs the action on the dispatcher and waits until Saving is false again. */
	private void saveOnDispatcher(TestSettings settings, Runnable action) throws InterruptedException {
		CountDownLatch saved = new CountDownLatch(1);
		dispatcher.dispatch(() -> {
			action.run();
			// Saving must already be true straight after the action; the latch opens once it turns
			// false, and both checks run on the dispatcher thread that started the save.
			assertTrue(settings.Saving.get());
			settings.Saving.await(x -> !x, saved::countDown);
		});
		assertTrue(saved.await(5, TimeUnit.SECONDS));
	}

	@Test
	void savedSettingsLoadBackAndOnlyReadValuesAreKept() throws Exception {
		TestSettings settings = create();
		settings.load();
		assertTrue(settings.shouldCheckForUpdates());
		// Commas and quotes in the name check that values survive the file format.
		settings.PlayerName = "Doe, \"Sam\"";
		settings.control = Control.Arrows;
		settings.volume = 5;
		settings.ForceOpenGL = true;
		settings.hqRender = true;
		// setLanguage and onUpdateChecked are each expected to start a save.
		saveOnDispatcher(settings, () -> settings.setLanguage("german"));
		saveOnDispatcher(settings, settings::onUpdateChecked);

		File file = new File(home.toFile(), ".bellavio/TestGame/settings.propdb");
		PropDB db = new PropDB(file);
		db.load();
		// hqRender is true in memory but absent from the file; it is then written into the file
		// directly so the load below can read it.
		assertFalse(db.getRoot().get("hqRender", false), "save calls only rw");
		db.getRoot().set("hqRender", true);
		db.save();

		TestSettings loaded = create();
		loaded.load();
		assertEquals("Doe, \"Sam\"", loaded.PlayerName);
		assertEquals("german", loaded.Language);
		assertEquals(Control.Arrows, loaded.control);
		assertEquals(5, loaded.volume);
		assertTrue(loaded.ForceOpenGL);
		assertTrue(loaded.hqRender, "load calls read");
		// Expected false because the state saved by onUpdateChecked is loaded back.
		assertFalse(loaded.shouldCheckForUpdates());

		saveOnDispatcher(loaded, loaded::save);
		db.load();
		// After loaded saves, the file still holds hqRender as true even though rw never writes
		// it.
		assertTrue(db.getRoot().get("hqRender", false), "a value only read stays in the file");
		assertEquals(List.of(), errors);
	}

	@Test
	void corruptFileGoesToErrorHandlerAndKeepsDefaults() throws IOException {
		TestSettings settings = create();
		// Example: the file holds volume 5 before a line that cannot be parsed, yet after one
		// IOException volume stays 80 and the other fields keep their defaults.
		MiscIO.writeText(new File(settings.getSettingsPath(), "settings.propdb"), ".volume=5\ngarbage\n");
		settings.load();
		assertEquals(1, errors.size());
		assertInstanceOf(IOException.class, errors.get(0));
		assertEquals(80, settings.volume);
		assertEquals(Control.Mouse, settings.control);
		assertEquals("", settings.PlayerName);
	}

	@Test
	void aLoadErrorOfSettingsThatLoadFirstStopsTheGame() throws Exception {
		LoadFirstGame game = new LoadFirstGame();
		MiscIO.writeText(new File(game.Settings.getSettingsPath(), "settings.propdb"), "garbage\n");
		game.start(new String[0]);
		assertInstanceOf(IOException.class, game.fatalError.get(5, TimeUnit.SECONDS));
		CountDownLatch started = new CountDownLatch(1);
		// Waits until the dispatcher runs a queued action before the game's state is checked.
		dispatcher.dispatch(started::countDown);
		assertTrue(started.await(5, TimeUnit.SECONDS));
		assertTrue(game.isStopped());
		assertFalse(game.initialized);
	}
}
