package com.bellavio.iogame.ui.awt;

import com.bellavio.helpers.MiscImg;
import com.bellavio.helpers.binding.BoolObservable;
import com.bellavio.helpers.binding.Command;
import com.bellavio.helpers.binding.MyBoolObservable;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * The window of a game: shows the content at the given size, saves a screenshot of it on
 * {@link #SCREENSHOT_KEY} and switches between window and full screen.
 */
public class GenericWindow {
	public static final int SCREENSHOT_KEY = KeyEvent.VK_F12;

	/** Switches the window between window mode and full screen. */
	public final class FullscreenHelper {
		private final MyBoolObservable fullscreened = new MyBoolObservable(false);
		public final BoolObservable Fullscreened = fullscreened.Getter;
		public final Command ToggleFullscreen = new Command(this::toggle);

		private void toggle() {
			boolean full = !Fullscreened.get();
			// A frame's decoration can only change while it is not displayable.
			Frame.dispose();
			Frame.setUndecorated(full);
			GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(full ? Frame : null);
			if (!full) {
				Frame.pack();
				Frame.setLocationRelativeTo(null);
			}
			Frame.setVisible(true);
			fullscreened.set(full);
		}
	}

	public final JFrame Frame;
	public final FullscreenHelper AWTFullscreenHelper = new FullscreenHelper();
	private final JComponent content;

	public GenericWindow(String title, JComponent content, IWindowModel model, Dimension size) {
		this.content = content;
		Frame = new JFrame(title);
		Frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		Frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				model.onClose();
				Frame.dispose();
			}
		});

		content.setPreferredSize(size);
		Frame.setContentPane(content);
		content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(SCREENSHOT_KEY, 0), "screenshot");
		content.getActionMap().put("screenshot", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				File folder = model.onTakeScreenshot();
				if (folder != null) MiscImg.makeScreenshot(content, folder);
			}
		});

		Frame.pack();
		Frame.setLocationRelativeTo(null);
		Frame.setVisible(true);
	}

	/** Lays out and repaints the content. */
	public void redraw() {
		content.revalidate();
		content.repaint();
	}
}
