/*
 * Checks a full scan of a small tree by Session, with its sizes, sort order and report, and then
 * how WorkQueue orders folders marked important, with the test taking packets and reporting them
 * done in place of the workers. makeTree is shared with FoldersizerTest.
 */
package com.bellavio.fszr;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionTest {

	@TempDir
	Path dir;

	/** root.txt (3 bytes), a/a1/f (3000), b/f (100), c/f (1000) */
	static File makeTree(Path root) throws Exception {
		Files.createDirectories(root.resolve("a/a1"));
		Files.createDirectories(root.resolve("b"));
		Files.createDirectories(root.resolve("c"));
		Files.write(root.resolve("root.txt"), new byte[3]);
		Files.write(root.resolve("a/a1/f"), new byte[3000]);
		Files.write(root.resolve("b/f"), new byte[100]);
		Files.write(root.resolve("c/f"), new byte[1000]);
		return root.toFile();
	}

	@Test
	void tenWorkersScanTheTreeAndTheReportListsItLargestFirst() throws Exception {
		File tree = makeTree(dir.resolve("tree"));
		ThreadDispatcher dispatcher = ThreadDispatcher.runOnNewThread("ui", false);
		CountDownLatch done = new CountDownLatch(1);
		// The session is built on the dispatcher thread; the one-slot array lets its callback
		// reach the session before the constructor returns, and the null check covers calls made
		// during construction.
		Session session = dispatcher.dispatchCreateGetWaiter(() -> {
			Session[] s = new Session[1];
			s[0] = new Session(() -> { if (s[0] != null && s[0].isDone()) done.countDown(); }, tree);
			return s[0];
		}).waitBlocking();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(10, session.getNumWorkers());

		Folder root = session.getRootFolder();
		// 4103 = 3 + 3000 + 100 + 1000, while the root's own size counts only root.txt.
		assertEquals(4103, root.getSize());
		assertEquals(3, root.getMySize());
		List<String> order = new ArrayList<>();
		for (Folder sub : root.getSubFolders()) order.add(sub.getName() + "=" + sub.getSize());
		assertEquals(List.of("a=3000", "c=1000", "b=100"), order);

		File report = dir.resolve("report.txt").toFile();
		dispatcher.dispatchCreateWaiter(() -> session.saveReport(report)).waitBlocking();
		List<String> lines = Files.readAllLines(report.toPath());
		assertTrue(lines.contains("Done: Yes"), lines.toString());
		assertTrue(lines.contains("Using 10 workers"), lines.toString());
		// 1000 stays in Bytes while 3000 and 4103 are shown in KiB: 4103 / 1024 ≈ 4.007, printed
		// 4.01, and 3000 / 1024 ≈ 2.93; the parenthesis holds the folder's own size, and each
		// level indents two more spaces.
		int at = lines.indexOf(tree.getAbsolutePath() + " 4.01 KiB (3 Bytes)");
		assertEquals(List.of("  a 2.93 KiB (0 Bytes)", "    a1 2.93 KiB (2.93 KiB)", "  c 1000 Bytes (1000 Bytes)", "  b 100 Bytes (100 Bytes)"),
				lines.subList(at + 1, at + 5));
		dispatcher.dispose();
	}

	@Test
	void importantFoldersAreHandedOutFirstAndCtrlMarksTheSubfoldersToo() throws Exception {
		WorkQueue queue = new WorkQueue(0, () -> {});
		Folder root = new Folder(queue::makeImportant, null, dir.toFile());
		queue.start(root);
		WorkPacket<Folder> packet = queue.getNextWorkPacket();
		// Gives the root's packet three found subfolders, x, y and z, which onWorkDone then adds
		// as the root's subfolders, pending as normal.
		packet.Subfolders = List.of(new File(dir.toFile(), "x"), new File(dir.toFile(), "y"), new File(dir.toFile(), "z"));
		queue.onWorkDone(List.of(packet));
		Folder[] subs = root.getSubFolders();

		// Without Ctrl only z itself is marked, so it is handed out ahead of x and y, leaving two
		// normal ones pending.
		subs[2].makeImportant(false);
		assertTrue(subs[2].isImportant());
		assertFalse(subs[2].isSubsImportant());
		assertSame(subs[2], queue.getNextWorkPacket().Info);
		assertEquals(2, queue.getNumPendingNormal());

		// a processed folder passes the mark on to its unscanned subfolders; with Ctrl they mark
		// their own subfolders too, which inherit it when they are found
		root.makeImportant(true);
		assertTrue(subs[0].isSubsImportant() && subs[0].isImportant());
		assertEquals(2, queue.getNumPendingImportant());
		Folder child = new Folder(queue::makeImportant, subs[0], new File(dir.toFile(), "x/child"));
		assertTrue(child.isImportant());
	}
}
