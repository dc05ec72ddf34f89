package com.bellavio.iogame.ui.awt;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericWindowTest {

	@TempDir
	Path dir;

	@Test
	void theScreenshotKeySavesAPngIntoTheModelsFolderUnlessItGivesNone() throws Exception {
		AtomicReference<File> folder = new AtomicReference<>(dir.resolve("shots").toFile());
		AtomicReference<GenericWindow> window = new AtomicReference<>();
		JPanel content = new JPanel();
		SwingUtilities.invokeAndWait(() -> window.set(new GenericWindow("test", content, new IWindowModel() {
			@Override
			public File onTakeScreenshot() {
				return folder.get();
			}

			@Override
			public void onClose() {}
		}, new Dimension(120, 80))));

		Runnable pressKey = () -> {
			Object name = content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(GenericWindow.SCREENSHOT_KEY, 0));
			content.getActionMap().get(name).actionPerformed(new ActionEvent(content, ActionEvent.ACTION_PERFORMED, ""));
		};
		SwingUtilities.invokeAndWait(pressKey);
		File[] shots = folder.get().listFiles();
		assertEquals(1, shots.length);
		assertTrue(shots[0].getName().endsWith(".png"));
		assertEquals(new Dimension(120, 80), content.getSize());

		folder.set(null);
		SwingUtilities.invokeAndWait(pressKey);
		assertEquals(1, dir.resolve("shots").toFile().listFiles().length);
		SwingUtilities.invokeAndWait(() -> window.get().Frame.dispose());
	}
}
