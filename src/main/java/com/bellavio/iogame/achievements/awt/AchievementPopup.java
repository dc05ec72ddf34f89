/*
 * Shows achievement notifications one at a time in the bottom-right corner of its parent. Messages
 * are queued by addMessage, either directly or from the manager's unlock event, and each addition
 * registers the popup for ticking. Each tick takes the next message when none is showing and
 * slides the popup up, holds it, then slides it down. When the queue empties, tick hides the popup
 * and returns false. dispose removes the unlock handler.
 */
package com.bellavio.iogame.achievements.awt;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Stopwatch;
import com.bellavio.helpers.game.ITickable;
import com.bellavio.helpers.localizer.ITranslator;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.helpers.ui.awt.UnexpandingPanel;
import com.bellavio.iogame.achievements.AchievementsManager;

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

public class AchievementPopup extends JPanel implements ITickable, IDisposable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The gradient runs from dark grey at the top to black at y = 94, the popup's height.
	 */
	private static final Paint BACKGROUND = new GradientPaint(0.0f, 0.0f, new Color(53, 53, 53), 0.0f, 94.0f, Color.BLACK);
	/**
	 * These are cut-off times measured from the start of a message, not durations: slide in until
	 * 0.5 s, hold until 4.5 s, slide out until 5.0 s.
	 */
	private static final double TIME_APPEAR = .5d, TIME_STAY = 4.5d, TIME_DISAPPEAR = 5d;
	
	private static class Message {
		public final Icon Icon;
		public final String TextTop;
		public final String TextBottom;
		
		Message(Icon icon, String textTop, String textBottom) {
			this.Icon = icon;
			this.TextTop = textTop;
			this.TextBottom = textBottom;
		}
	}
	
	private final Queue<Message> messages = new LinkedList<>();
	private final Consumer<ITickable> tickableRegistrar;
	private final IDisposable handlerAchievementUnlocked;
	
	private final JLabel labelIcon, labelTextTop, labelTextBottom;
	
	/**
	 * Holds the Stopwatch start of the message on screen; null means no message is showing.
	 */
	private Long sw_start;
	
	public AchievementPopup(Consumer<ITickable> tickableRegistrar, AchievementsManager achievementsManager, ITranslator localizer) {
		super(new BorderLayout());
		
		this.tickableRegistrar = Misc.notNull(tickableRegistrar);
		Misc.notNull(achievementsManager);
		Misc.notNull(localizer);
		
		JPanel panel = new JPanel(new BorderLayout()); {
			panel.setOpaque(false);
			panel.setBorder(new EmptyBorder(13, 13, 17, 5));
			
			this.labelIcon = new JLabel();
				MiscAWT.disableHTML(labelIcon);
				MiscAWT.setSize(labelIcon, new Dimension(64, 64));
			panel.add(labelIcon, BorderLayout.WEST);
			
			JPanel panelText = new JPanel(new GridLayout(2, 1)); {
				panelText.setBorder(new EmptyBorder(0, 9, 0, 0));
				panelText.setOpaque(false);
				
				Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
				
				this.labelTextTop = new JLabel();
					MiscAWT.disableHTML(labelTextTop);
					labelTextTop.setFont(font);
					labelTextTop.setForeground(Color.WHITE);
				panelText.add(labelTextTop);
				this.labelTextBottom = new JLabel();
					MiscAWT.disableHTML(labelTextBottom);
					labelTextBottom.setFont(font.deriveFont(Font.BOLD));
					labelTextBottom.setForeground(new Color(215, 215, 215));
				panelText.add(labelTextBottom);
			}
			panel.add(panelText, BorderLayout.CENTER);
		}
		
		UnexpandingPanel wrapper = new UnexpandingPanel(panel); {
			wrapper.setOverrideSize(238, 94);
		}
		this.add(wrapper, BorderLayout.CENTER);
		this.setSize(238, 94);
		this.validate();
		
		this.setVisible(false);
		
		// Both texts are translated when the unlock happens, so they use the language in effect at
		// that moment.
		this.handlerAchievementUnlocked = achievementsManager.OnAchievementUnlocked.registerHandler(
			(achievement) -> addMessage(	achievement.getIcon(), localizer.translate("_Achievements_Get"), 
											localizer.translate("_Achievement_"+achievement.Name)));
	}
	
	public void addMessage(Icon icon, String textTop, String textBottom) {
		messages.add(new Message(icon, textTop, textBottom));
		// Registering on every addition lets ticking resume after an earlier tick returned false
		// on an empty queue.
		tickableRegistrar.accept(this);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		Graphics2D g2 = (Graphics2D)g;
		g2.setPaint(BACKGROUND);
	    g2.fillRect(0, 0, getWidth(), getHeight());
	}
	
	/** Whether this is actively being displayed */
	public boolean isActive() {
		// Active while messages are still queued or the popup is still visible.
		return	!(messages.isEmpty() && !isVisible());
	}
	
	/** @see ITickable#tick() **/
	@Override
	public boolean tick() {
		// A new message is taken only after the previous one has finished, which is what shows
		// them strictly one after another.
		if (sw_start == null) { //If not currently showing a message...
			if (messages.isEmpty()) {
				setVisible(false);
				return false; //Don't tick.
			} else {
				setVisible(true);
				
				Message message = messages.remove();
				labelIcon.setIcon(message.Icon);
				labelTextTop.setText(message.TextTop);
				labelTextBottom.setText(message.TextBottom);
				
				sw_start = Stopwatch.start();
			}
		}
		
		/* The popup slides in at the beginning and out at the end...
		 * ...And in the middle it stays in one place. */
		double percentage;
		double seconds = Stopwatch.getMillis(sw_start) / 1000.0;
		if (seconds < TIME_APPEAR) { //If sliding in...
			percentage = seconds/TIME_APPEAR;
		} else if (seconds < TIME_STAY) { //If fully shown...
			percentage = 1;
		} else if (seconds < TIME_DISAPPEAR) { //If sliding out...
			// Example: at 4.75 s, percentage = 1 - (0.25 / 0.5) = 0.5.
			percentage = 1 - ((seconds-TIME_STAY)/(TIME_DISAPPEAR-TIME_STAY));
		} else { //If the message is done...
			percentage = 0;
			// Clearing the start makes the next tick either take the next message or hide the
			// popup.
			sw_start = null;
		}
		
		Container parent = getParent();
		if (parent != null)
			setLocation(parent.getWidth()-getWidth(), parent.getHeight()-(int)(getHeight()*percentage));
		return true; //Tick!
	}
	
	/** @see IDisposable#dispose() **/
	@Override
	public void dispose() {
		handlerAchievementUnlocked.dispose();
	}
}
