/*
 * Builds a reusable Swing row showing one achievement's icon, localized name, description and
 * unlock date, and rebinds it to a different achievement on each set call. Labels get their text
 * through LocalizedString objects, so changing a key or its arguments rewrites the matching label.
 * A binding on the localizer's default language reformats the stored unlock date whenever that
 * language changes. set must run before the row shows real content, and dispose releases the three
 * localized strings and the language binding.
 */
package com.bellavio.iogame.achievements;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.localizer.Language;
import com.bellavio.helpers.localizer.LocalizedString;
import com.bellavio.helpers.localizer.Localizer;
import com.bellavio.helpers.ui.awt.UnexpandingPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class AchievementPanel implements Disposable {
	
	private final UnexpandingPanel wrapper;
	private final JPanel panel;
	private final JLabel labelIcon;
	private final JLabel labelName;
	private final JLabel labelUnlocked;
	private final JLabel labelDesc;
	private final LocalizedString locStrName;
	private final LocalizedString locStrDesc;
	private final LocalizedString locStrUnlocked;
	private final Disposable defaultLocalizationChangedHandle;
	private final Localizer localizer;
	/**
	 * Current dev-mode click listener, kept so that a later set call can find it and remove it.
	 */
	private MouseListener devmodeIconClick;
	/**
	 * Null while the shown achievement is locked; updateDateUnlocked then leaves the unlocked text
	 * unchanged.
	 */
	private Date dateUnlocked;
	
	
	public AchievementPanel(final Localizer localizer, final Font fontRegular, final Font fontBold) {
		this.localizer = localizer;
		
		panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(10, 10, 20, 10));
		panel.setBackground(new Color(0, 0, 0, 100));
		
		labelIcon = new JLabel();
		labelIcon.setMinimumSize(new Dimension(100, 100));
		labelIcon.setPreferredSize(new Dimension(100, 100));
		panel.add(labelIcon, BorderLayout.WEST);
		
		final JPanel panel_Text = new JPanel(new BorderLayout());
		panel_Text.setOpaque(false);
		panel.add(panel_Text, BorderLayout.CENTER);
		
		labelName = new JLabel();
		locStrName = new LocalizedString(localizer, "_Achievement_?", labelName::setText);
		labelName.setFont(fontBold);
		labelName.setBorder(new EmptyBorder(0, 0, 10, 0));
		panel_Text.add(labelName, BorderLayout.NORTH);
		
		labelUnlocked = new JLabel();
		// Starts with two placeholder arguments for the date and the time until updateDateUnlocked
		// supplies the real values.
		locStrUnlocked = new LocalizedString(localizer, "_Achievements_Unlocked", labelUnlocked::setText, "?", "?");
		labelUnlocked.setForeground(Color.LIGHT_GRAY);
		labelUnlocked.setFont(fontRegular);
		panel_Text.add(labelUnlocked, BorderLayout.SOUTH);
		defaultLocalizationChangedHandle = localizer.DefaultLanguage.bind(this::updateDateUnlocked);
		
		labelDesc = new JLabel();
		locStrDesc = new LocalizedString(localizer, "Achievement Desc", x -> {
			// The <html> prefix makes the JLabel wrap the description across lines.
			labelDesc.setText("<html>" + x);
		});
		labelDesc.setVerticalAlignment(SwingConstants.TOP);
		labelDesc.setFont(fontRegular);
		panel_Text.add(labelDesc, BorderLayout.CENTER);
		
		wrapper = new UnexpandingPanel(panel);
		wrapper.setOverrideSize(null, 120);
		wrapper.setAlignmentX(Component.LEFT_ALIGNMENT);
	}
	
	public JPanel getPanel() { return wrapper; }
	
	public void set(final Achievement achievement, final boolean devmode) {
		labelIcon.setIcon(achievement.getIcon());
		// The old listener is removed first so that repeated set calls leave at most one attached.
		if (devmodeIconClick != null) { labelIcon.removeMouseListener(devmodeIconClick); }
		if (devmode) {
			devmodeIconClick = new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					// Confirming flips the unlock state, re-runs set to refresh this row, and
					// queues a repaint through a zero-delay task.
					if (JOptionPane.showConfirmDialog(labelIcon, "toggle " + achievement.Name + "?") == JOptionPane.YES_OPTION) {
						achievement.setUnlocked(!achievement.isUnlocked());
						set(achievement, devmode);
						VTask.delay(0).await(wrapper::repaint);
					}
				}
			};
			labelIcon.addMouseListener(devmodeIconClick);
		}
		// Locked rows paint the translucent black background; unlocked rows are see-through.
		panel.setOpaque(!achievement.isUnlocked());
		final Color textColor = achievement.isUnlocked() ? Color.WHITE : Color.GRAY;
		labelName.setForeground(textColor);
		labelDesc.setForeground(textColor);
		locStrName.setText("_Achievement_" + achievement.Name);
		// A locked secret achievement gets the shared key _Achievements_Secret; otherwise an
		// achievement named Foo gets _Achievement_Foo_.
		locStrDesc.setText("_Achievement" + ((!achievement.isUnlocked() && achievement.isSecret()) ? "s_Secret" : "_" + achievement.Name + "_"));
		labelUnlocked.setVisible(achievement.isUnlocked());
		dateUnlocked = achievement.isUnlocked() ? achievement.getDateUnlocked() : null;
		// Refreshes the date text at once instead of waiting for a language change.
		updateDateUnlocked(localizer.DefaultLanguage.get());
	}
	
	private void updateDateUnlocked(final Language language) {
		if (dateUnlocked != null) {
			final Locale locale = language.getLocale();
			// Date and time are formatted separately in MEDIUM style for the language's locale and
			// passed as the two arguments.
			final String date = DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(dateUnlocked);
			final String time = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale).format(dateUnlocked);
			locStrUnlocked.setArguments(date, time);
		}
	}
	
	@Override
	public void dispose() {
		locStrName.dispose();
		locStrDesc.dispose();
		locStrUnlocked.dispose();
		defaultLocalizationChangedHandle.dispose();
	}
	
}
