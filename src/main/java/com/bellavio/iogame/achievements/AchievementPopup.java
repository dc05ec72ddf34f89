/*
 * Shows a panel that slides up from the bottom-right corner of its parent, one queued message at a
 * time. Messages arrive through addMessage, either directly or from the achievement-unlocked
 * handler, and each call registers the popup as a Tickable through the supplied registrar. Each
 * tick first dequeues the next message and starts a stopwatch if none is running, then derives
 * from the elapsed time how far the panel is raised. After five seconds the stopwatch is cleared
 * so the following tick moves on. When the queue is empty the panel hides and tick returns false,
 * which ends its ticking.
 */
package com.bellavio.iogame.achievements;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Stopwatch;
import com.bellavio.helpers.localizer.Localizer;
import com.bellavio.helpers.ui.awt.UnexpandingPanel;
import com.bellavio.iogame.Tickable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Paint;
import java.util.LinkedList;
import java.util.Queue;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class AchievementPopup extends JPanel implements Tickable, Disposable {
	
	private static final long serialVersionUID = 1L;
	
	
	private static class Message {
		
		public final Icon Icon;
		public final String TextTop;
		public final String TextBottom;
		
		
		Message(final Icon icon, final String textTop, final String textBottom) {
			this.Icon = icon;
			this.TextTop = textTop;
			this.TextBottom = textBottom;
		}
		
	}
	
	
	/**
	 * Vertical gradient from dark grey at y=0 to black at y=94, the panel's height.
	 */
	private static final Paint BACKGROUND = new GradientPaint(0, 0, new Color(53, 53, 53), 0, 94, Color.BLACK);
	/**
	 * Phase boundaries in seconds since the message appeared: the panel rises until 0.5, stays
	 * until 4.5 and falls until 5.
	 */
	private static final double TIME_APPEAR = 0.5;
	private static final double TIME_STAY = 4.5;
	private static final double TIME_DISAPPEAR = 5;
	
	
	private final Queue<Message> messages = new LinkedList<>();
	private final Consumer<Tickable> tickableRegistrar;
	private final Disposable handlerAchievementUnlocked;
	private final JLabel labelIcon;
	private final JLabel labelTextTop;
	private final JLabel labelTextBottom;
	/**
	 * Stopwatch start for the message on screen; null means no message is currently showing.
	 */
	private Long sw_start;
	
	
	public AchievementPopup(final Consumer<Tickable> tickableRegistrar, final AchievementsManager achievementsManager, final Localizer localizer) {
		super(new BorderLayout());
		this.tickableRegistrar = Misc.notNull(tickableRegistrar);
		Misc.notNull(achievementsManager);
		Misc.notNull(localizer);
		
		final JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		panel.setBorder(new EmptyBorder(13, 13, 17, 5));
		
		labelIcon = new JLabel();
		labelIcon.setMinimumSize(new Dimension(64, 64));
		labelIcon.setMaximumSize(new Dimension(64, 64));
		labelIcon.setPreferredSize(new Dimension(64, 64));
		panel.add(labelIcon, BorderLayout.WEST);
		
		final JPanel panelText = new JPanel(new GridLayout(2, 1));
		panelText.setBorder(new EmptyBorder(0, 9, 0, 0));
		panelText.setOpaque(false);
		panel.add(panelText, BorderLayout.CENTER);
		
		final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
		labelTextTop = new JLabel();
		labelTextTop.setFont(font);
		labelTextTop.setForeground(Color.WHITE);
		panelText.add(labelTextTop);
		labelTextBottom = new JLabel();
		labelTextBottom.setFont(font.deriveFont(Font.BOLD));
		labelTextBottom.setForeground(new Color(215, 215, 215));
		panelText.add(labelTextBottom);
		
		final UnexpandingPanel wrapper = new UnexpandingPanel(panel);
		wrapper.setOverrideSize(238, 94);
		add(wrapper, BorderLayout.CENTER);
		
		setSize(238, 94);
		validate();
		setVisible(false);
		
		handlerAchievementUnlocked = achievementsManager.OnAchievementUnlocked.registerHandler(achievement -> {
			addMessage(achievement.getIcon(), localizer.translate("_Achievements_Get"), localizer.translate("_Achievement_" + achievement.Name));
		});
	}
	
	public void addMessage(final Icon icon, final String textTop, final String textBottom) {
		messages.add(new Message(icon, textTop, textBottom));
		// Registers on every call, so a popup that has stopped ticking resumes when a new message
		// arrives.
		tickableRegistrar.accept(this);
	}
	
	@Override
	protected void paintComponent(final Graphics g) {
		super.paintComponent(g);
		final Graphics2D g2 = (Graphics2D) g;
		g2.setPaint(BACKGROUND);
		g2.fillRect(0, 0, getWidth(), getHeight());
	}
	
	public boolean isActive() {
		// Active while messages are waiting or the panel is still visible.
		if (messages.isEmpty() && !isVisible()) { return false; }
		return true;
	}
	
	@Override
	public boolean tick() {
		if (sw_start == null) {
			if (messages.isEmpty()) {
				setVisible(false);
				return false;
			}
			setVisible(true);
			final Message message = messages.remove();
			labelIcon.setIcon(message.Icon);
			labelTextTop.setText(message.TextTop);
			labelTextBottom.setText(message.TextBottom);
			sw_start = Stopwatch.start();
		}
		// At 0.25 s the rising branch gives 0.25/0.5 = 0.5; at 4.75 s the falling branch gives 1 -
		// 0.25/0.5 = 0.5, so half the panel shows.
		double seconds = Stopwatch.getMillis(sw_start) / 1000.0;
		double percentage;
		if (seconds < TIME_APPEAR) {
			percentage = seconds / TIME_APPEAR;
		}
		else if (seconds < TIME_STAY) {
			percentage = 1;
		}
		else if (seconds < TIME_DISAPPEAR) {
			percentage = 1 - (seconds - TIME_STAY) / (TIME_DISAPPEAR - TIME_STAY);
		}
		else {
			percentage = 0;
			// Clearing the start makes the next tick load the next message or hide the panel.
			sw_start = null;
		}
		
		final Container parent = getParent();
		// Anchored to the parent's right edge; the top is raised by height × percentage, so 0
		// leaves the panel just below the bottom edge and 1 shows all 94 px.
		if (parent != null) { setLocation(parent.getWidth() - getWidth(), parent.getHeight() - (int) (getHeight() * percentage)); }
		
		return true;
	}
	
	@Override
	public void dispose() {
		handlerAchievementUnlocked.dispose();
	}
	
}
