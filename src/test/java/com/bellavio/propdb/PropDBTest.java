/*
 * Round-trips a PropDB tree through a file. One test builds nested nodes with repeated names,
 * sorts them, removes some through the iterator, stores values of several types, saves, and reads
 * everything back with a second PropDB. The other test checks that load throws on a malformed file
 * and leaves the tree already in memory alone.
 */
package com.bellavio.propdb;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.MiscIO;
import com.bellavio.propdb.PropDB.Node;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropDBTest {

	@TempDir
	Path dir;

	@Test
	void treeRoundTripsWithOrderRepeatedNamesAndAnyString() throws IOException {
		File file = dir.resolve("db.propdb").toFile();
		PropDB db = new PropDB(file);
		db.load();
		// load on a file that does not exist leaves the root with no children.
		assertFalse(db.getRoot().iterator().hasNext(), "a missing file is an empty tree");

		// Mixes a comma, quotes, an equals sign, a backslash, a newline and a tab, so both names
		// and values of any text must survive a save.
		String odd = "Doe, \"Sam\" = a\\b\n\tc";
		Node scores = db.getRoot().add("sp").add("SCORES");
		for (int i = 0; i < 4; i++) {
			// addSameName adds a new child each time, even when one of that name exists, unlike
			// add, which returns the existing one.
			Node entry = scores.addSameName("_");
			entry.set("score", i);
			entry.set("name", i == 1 ? odd : "p" + i);
		}
		// Negating the score sorts the highest first: 3, 2, 1, 0.
		scores.sort(Comparator.comparingInt(x -> -x.get("score", 0)));
		Iterator<Node> iter = scores.iterator();
		for (int i = 0; iter.hasNext(); i++) {
			iter.next();
			// Removes every entry from the fourth on, leaving scores 3, 2 and 1.
			if (i >= 3) iter.remove();
		}
		assertSame(scores, db.getRoot().add("sp").add("SCORES"), "add gets an existing child");
		db.getRoot().add(odd).set("conditions", "a,b");
		db.getRoot().set("date", 1734000000123L);
		db.getRoot().set("on", true);
		db.save();

		PropDB read = new PropDB(file);
		read.load();
		List<String> entries = new ArrayList<>();
		for (Node entry : read.getRoot().add("sp").add("SCORES")) {
			entries.add(entry.getName() + entry.get("score", -1) + entry.get("name", ""));
		}
		// Each string is the node name, its score and its name value, so score 3 with name "p3"
		// reads "_3p3".
		assertEquals(List.of("_3p3", "_2p2", "_1" + odd), entries);
		assertEquals("a,b", read.getRoot().add(odd).get("conditions", ""));
		assertEquals(1734000000123L, read.getRoot().get("date", 0L));
		assertTrue(read.getRoot().get("on", false));
		assertEquals(7, read.getRoot().get("missing", 7));
		// "a,b" can't be read as an int, so get returns the default 7.
		assertEquals(7, read.getRoot().add(odd).get("conditions", 7), "an unreadable value gives the default");
	}

	@Test
	void corruptFileThrowsAndKeepsTheTree() throws IOException {
		File file = dir.resolve("bad.propdb").toFile();
		// A line indented two tabs under a top-level node skips a level, which load rejects.
		MiscIO.writeText(file, "+a\n\t\t+too deep\n");
		PropDB db = new PropDB(file);
		db.getRoot().add("kept");
		assertThrows(IOException.class, db::load);
		// The child added before the failed load is still there.
		assertEquals("kept", db.getRoot().iterator().next().getName());
	}
}
