/*
 * Checks that an AchievementsManagerPropDB subclass announces an unlock, stores each change in a
 * PropDB file and hands the same state to a second manager built on that file. Manager loads the
 * file, adds a "First" achievement and a "Grind" achievement created with 3, then calls load to
 * fill them from the tree. Its save writes the file after the base class has updated the tree.
 */
package com.bellavio.propdb.achievements;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.iogame.achievements.Achievement;
import com.bellavio.propdb.PropDB;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AchievementsManagerPropDBTest {

	@TempDir
	Path dir;

	/** Two achievements kept in a PropDB file, saved on every change. */
	static class Manager extends AchievementsManagerPropDB {
		final PropDB db;
		final Achievement first, grind;

		Manager(File file) throws IOException {
			db = new PropDB(file);
			db.load();
			first = addAchievement("First");
			grind = addAchievement("Grind", 3);
			// load comes after both achievements exist, so the stored state has achievements to go
			// to.
			load();
		}

		@Override
		protected PropDB.Node getRootNode() {
			// add returns the existing node when there is one, so every call works on the same
			// subtree.
			return db.getRoot().add("achievements");
		}

		@Override
		protected BufferedImage[] getIcons(int id) {
			// Any id gets two fresh 1 by 1 images; the test never looks at them.
			return new BufferedImage[] { new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB) };
		}

		@Override
		protected void save() {
			// super.save runs first, so the tree holds the latest state before db.save writes it.
			super.save();
			try {
				db.save();
			} catch (IOException e) {
				// save declares no checked exception, so a write failure is rethrown unchecked.
				throw new UncheckedIOException(e);
			}
		}
	}

	@Test
	void anUnlockIsAnnouncedSavedAndLoadedBack() throws IOException {
		File file = dir.resolve("hidden.propdb").toFile();
		Manager manager = new Manager(file);
		List<String> unlocked = new ArrayList<>();
		manager.OnAchievementUnlocked.register(x -> unlocked.add(x.Name));
		manager.first.unlock();
		// Adding 2 leaves Grind locked, so only First is announced.
		manager.grind.addGrind(2);
		assertEquals(List.of("First"), unlocked);

		Manager reloaded = new Manager(file);
		assertTrue(reloaded.first.isUnlocked());
		// The unlock date must come back unchanged from the file.
		assertEquals(manager.first.getDateUnlocked(), reloaded.first.getDateUnlocked());
		assertFalse(reloaded.grind.isUnlocked());
		assertEquals(2, reloaded.grind.getGrind());
	}
}
