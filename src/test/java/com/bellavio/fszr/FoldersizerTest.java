/*
 * Opens the window through main once for the whole class and drives it in the order the Order
 * annotations set, each test starting from the state the one before left: the start view, a
 * rejected file path, a session over the sample tree, a click into a folder and back, a saved
 * report, and closing the session. Swing state is read through onEdt or invokeAndWait, and later
 * changes are polled with waitFor.
 */
package com.bellavio.fszr;

import static com.bellavio.helpers.ui.awt.SwingTesting.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Drives the window that main opens, as a user would. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FoldersizerTest {

	@TempDir
	static Path dir;
	static File tree;
	static JFrame frame;

	@BeforeAll
	static void open() throws Exception {
		// The sample tree: root.txt with 3 bytes, and folders a (3000 bytes, in a1), b (100) and c
		// (1000).
		tree = SessionTest.makeTree(dir.resolve("tree"));
		Foldersizer.main(new String[0]);
		// waitFor polls until it gets a non-null result, here the first showing frame whose title
		// starts with Foldersizer.
		frame = (JFrame) waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && f.getTitle().startsWith("Foldersizer")) return f;
			return null;
		});
	}

	@Test
	@Order(1)
	void opensOnTheStartView() throws Exception {
		assertTrue(onEdt(() -> find(frame, JButton.class, b -> b.getText().equals("Session starten")).isShowing()));
		assertFalse(onEdt(() -> menu("Session schließen").isEnabled()));
		assertFalse(onEdt(() -> menu("Report speichern").isEnabled()));
		assertFalse(onEdt(() -> errorLabel().isVisible()));
	}

	@Test
	@Order(2)
	void aPathThatIsNoDirectoryShowsTheError() throws Exception {
		// root.txt exists but is a file, so the session is refused and stays closed.
		startSession(new File(tree, "root.txt"));
		assertTrue(onEdt(() -> errorLabel().isVisible()));
		assertFalse(onEdt(() -> menu("Session schließen").isEnabled()));
	}

	@Test
	@Order(3)
	void aFolderStartsASessionThatListsTheSubfolders() throws Exception {
		startSession(tree);
		assertTrue(onEdt(() -> menu("Session schließen").isEnabled() && menu("Report speichern").isEnabled()));
		// once scanned, each of the three subfolders is painted as a green row below the 22 px
		// status bar and the 22 px header
		waitFor(() -> {
			Component view = folderView();
			BufferedImage image = new BufferedImage(view.getWidth(), 200, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			view.paint(g);
			g.dispose();
			for (int row = 0; row < 4; row++) {
				boolean green = false;
				// Row r spans y 44 + 20r to 63 + 20r, checked over its first 150 px; row 3, at y
				// 104 to 123, must hold no green, as the tree has just three subfolders.
				for (int y = 44 + 20 * row; y < 64 + 20 * row; y++)
					for (int x = 0; x < 150; x++)
						green |= image.getRGB(x, y) == Color.GREEN.getRGB();
				// Returning null makes waitFor paint again, so a scan that is still running is
				// retried, not failed.
				if (green != row < 3) return null;
			}
			// and the view is tall enough to scroll to them
			return view.getPreferredSize().height == 22 + 22 + 3 * 20 ? true : null;
		});
	}

	@Test
	@Order(4)
	void leftClickOpensAFolderAndBackReturns() throws Exception {
		// the first row is a, the largest folder: its view lists its one subfolder
		waitFor(() -> {
			// y = 49 lies in the first row's band (44 to 63), which holds a; the click repeats on
			// each poll until the view is 64 px tall, the two 22 px bars plus one 20 px row for
			// a1.
			click(10, 22 + 22 + 5, MouseEvent.BUTTON1);
			return folderView().getPreferredSize().height == 64 ? true : null;
		});
		assertEquals(104, (int) onEdt(() -> {
			// This click lands 5 px into the header near its right edge; afterwards the view must
			// be back at 104 px, the root's three rows.
			click(folderView().getWidth() - 10, 22 + 5, MouseEvent.BUTTON1);
			return folderView().getPreferredSize().height;
		}));
	}

	@Test
	@Order(6)
	void saveReportWritesATextFileWithTxtAdded() throws Exception {
		// invokeLater rather than invokeAndWait, so the test thread is free to find and approve
		// the chooser while its dialog is open.
		SwingUtilities.invokeLater(() -> menu("Report speichern").doClick());
		JFileChooser chooser = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w != frame) return find(w, JFileChooser.class, x -> true);
			return null;
		});
		// No extension is given here; the file expected afterwards is report.txt.
		File target = new File(dir.toFile(), "report");
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(target);
			chooser.approveSelection();
		});
		File written = new File(dir.toFile(), "report.txt");
		waitFor(() -> written.exists() ? true : null);
		String report = Files.readString(written.toPath());
		assertTrue(report.startsWith("Foldersizer " + Foldersizer.VERSION), report);
		assertTrue(report.contains("Root directory: " + tree.getAbsolutePath()), report);
	}

	@Test
	@Order(7)
	void closeSessionReturnsToTheStartView() throws Exception {
		SwingUtilities.invokeAndWait(() -> menu("Session schließen").doClick());
		assertTrue(onEdt(() -> find(frame, JButton.class, b -> b.getText().equals("Session starten")).isShowing()));
		assertFalse(onEdt(() -> menu("Report speichern").isEnabled()));
	}

	// --- helpers ---

	private static void startSession(File root) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			find(frame, JTextField.class, x -> true).setText(root.getPath());
			find(frame, JButton.class, b -> b.getText().equals("Session starten")).doClick();
		});
	}

	private static JLabel errorLabel() {
		return find(frame, JLabel.class, l -> "Wurzelverzeichnis ungültig!".equals(l.getText()));
	}

	/**
	 * Looks only in the first menu of the bar; getItem gives null for entries that are not menu
	 * items, such as separators, and these are skipped.
	 */
	private static JMenuItem menu(String text) {
		var menu = frame.getJMenuBar().getMenu(0);
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText())) return menu.getItem(i);
		throw new AssertionError("no menu item " + text);
	}

	private static Component folderView() {
		return find(frame, JScrollPane.class, x -> true).getViewport().getView();
	}

	private static void click(int x, int y, int button) {
		Component view = folderView();
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false, button));
	}
}
