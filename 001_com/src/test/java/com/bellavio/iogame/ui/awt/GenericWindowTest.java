package com.bellavio.iogame.ui.awt;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class GenericWindowTest {

	/** The game gives no folder while its interface is not up; a shot there would throw. */
	@Test
	void theScreenshotKeySavesNothingWhenTheModelGivesNoFolder() throws Exception {
		JPanel content = new JPanel();
		SwingUtilities.invokeAndWait(() -> {
			GenericWindow window = new GenericWindow("test", content, new IWindowModel() {
				@Override
				public File onTakeScreenshot() {
					return null;
				}

				@Override
				public void onClose() {}
			}, new Dimension(120, 80));
			Object name = content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(GenericWindow.SCREENSHOT_KEY, 0));
			content.getActionMap().get(name).actionPerformed(new ActionEvent(content, ActionEvent.ACTION_PERFORMED, ""));
			window.Frame.dispose();
		});
	}
}
