/*
 * Builds one achievement row: icon on the left, localized name above, description in the centre
 * and the unlock date below, wrapped at a height of 120. set fills the row from an Achievement and
 * can be called again to reuse the row for another achievement. Text goes through LocalizedString
 * objects, and a localization-change handler reformats the unlock date. dispose releases those
 * strings and that handler.
 */
package com.bellavio.iogame.achievements.awt;

import com.bellavio.helpers.HtmlEscape;
import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.localizer.ILocalizer;
import com.bellavio.helpers.localizer.LocalizedString;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.helpers.ui.awt.UnexpandingPanel;
import com.bellavio.iogame.achievements.Achievement;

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

public class AchievementPanel implements IDisposable {
	private final UnexpandingPanel wrapper;
	private final JPanel panel;
	private final JLabel labelIcon, labelName, labelUnlocked, labelDesc;
	private final LocalizedString locStrName, locStrDesc, locStrUnlocked;
	private final IDisposable defaultLocalizationChangedHandle;
	private final ILocalizer localizer;
	
	private MouseListener devmodeIconClick;
	private Date dateUnlocked;
	
	public AchievementPanel(ILocalizer localizer, Font fontRegular, Font fontBold) {
		this.localizer = localizer;
		this.panel = new JPanel(new BorderLayout());
		
		panel.setBorder(new EmptyBorder(10, 10, 20, 10));
		// Alpha 100 gives a translucent black that only shows on locked rows, because set makes
		// the panel opaque only when the achievement is locked.
		panel.setBackground(new Color(0,0,0,100));
		
		labelIcon = new JLabel();
			MiscAWT.disableHTML(labelIcon);
			labelIcon.setMinimumSize(new Dimension(100, 100));
			labelIcon.setPreferredSize(new Dimension(100, 100));
		panel.add(labelIcon, BorderLayout.WEST);
		
		JPanel panel_Text = new JPanel(new BorderLayout()); {
			panel_Text.setOpaque(false);
		}
		panel.add(panel_Text, BorderLayout.CENTER);
		
		labelName = new JLabel();
			MiscAWT.disableHTML(labelName);
			locStrName = new LocalizedString(localizer, "_Achievement_?", labelName::setText);
			labelName.setFont(fontBold);
			labelName.setBorder(new EmptyBorder(0, 0, 10, 0));
		panel_Text.add(labelName, BorderLayout.NORTH);
		
		labelUnlocked = new JLabel();
			MiscAWT.disableHTML(labelUnlocked);
			// The "?" arguments are placeholders until updateDateUnlocked supplies the formatted
			// date and time.
			locStrUnlocked = new LocalizedString(localizer, "_Achievements_Unlocked", labelUnlocked::setText, new Object[] { "?", "?" });
			labelUnlocked.setForeground(Color.LIGHT_GRAY);
			labelUnlocked.setFont(fontRegular);
		panel_Text.add(labelUnlocked, BorderLayout.SOUTH);
		// The date and time are formatted with the localizer's locale, so they are rebuilt
		// whenever the localization changes.
		defaultLocalizationChangedHandle = localizer.eventLocalizationChanged().bind(this::updateDateUnlocked);
		
		labelDesc = new JLabel();
			// The description is escaped first, and "<html>" is prepended after escaping so the
			// tag itself is not escaped.
			locStrDesc = new LocalizedString(localizer, "Achievement Desc", (x) -> labelDesc.setText("<html>"+HtmlEscape.sanitizeForLabel(x))); //Prepending "<html>" lets newlines work properly on Labels
			labelDesc.setVerticalAlignment(SwingConstants.TOP);
			labelDesc.setFont(fontRegular);
		panel_Text.add(labelDesc, BorderLayout.CENTER);
		
		this.wrapper = new UnexpandingPanel(panel); {
			// Only the height gets an override, 120; the width is passed as null.
			wrapper.setOverrideSize(null, 120);
			wrapper.setAlignmentX(Component.LEFT_ALIGNMENT);
		}
	}
	
	public JPanel getPanel() {
		return wrapper;
	}
	
	public void set(Achievement achievement, boolean devmode) {
		labelIcon.setIcon(achievement.getIcon());
		
		// The previous listener is removed first so a reused row does not stack several toggle
		// dialogs on one click.
		if (devmodeIconClick != null)
			labelIcon.removeMouseListener(devmodeIconClick);
		if (devmode) {
			devmodeIconClick = new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// The dev-mode toggle goes through setUnlocked, which triggers the manager's
					// save. The row is then redrawn and the repaint is deferred with a zero delay.
					if (JOptionPane.showConfirmDialog(labelIcon, "toggle "+achievement.Name+"?") == JOptionPane.OK_OPTION) {
						achievement.setUnlocked(!achievement.isUnlocked());
						set(achievement, devmode);
						VTask.delay(0.0).await(wrapper::repaint);
					}
				}
			};
			labelIcon.addMouseListener(devmodeIconClick);
		}
		
	    panel.setOpaque(!achievement.isUnlocked());
	    Color textColor = achievement.isUnlocked() ? Color.WHITE : Color.GRAY;
	    labelName.setForeground(textColor);
	    labelDesc.setForeground(textColor);
		
		locStrName.setText("_Achievement_"+achievement.Name);
		// A locked secret achievement uses the key "_Achievements_Secret". Otherwise the key is
		// "_Achievement_<Name>_", so for Name "Win" the key is "_Achievement_Win_", distinct from
		// the name key "_Achievement_Win".
		locStrDesc .setText("_Achievement"+(!achievement.isUnlocked() && achievement.isSecret() ? "s_Secret" : "_"+achievement.Name+"_"));
		
		labelUnlocked.setVisible(achievement.isUnlocked());
		// For a locked achievement the date is null, so updateDateUnlocked leaves the old
		// arguments; the label is hidden in that case anyway.
		dateUnlocked = achievement.isUnlocked() ? achievement.getDateUnlocked() : null;
		updateDateUnlocked();
	}
	private void updateDateUnlocked() {
		if (dateUnlocked != null) {
			Locale locale = localizer.getLocale();
			// Date and time are formatted separately in MEDIUM style and passed as the two
			// arguments of "_Achievements_Unlocked".
			String date = DateFormat.getDateInstance  (DateFormat.MEDIUM, locale).format(dateUnlocked);
			String time = DateFormat.getTimeInstance  (DateFormat.MEDIUM, locale).format(dateUnlocked);
			locStrUnlocked.setArguments(date, time);
		}
	}
	
	@Override
	public void dispose() {
		locStrName.dispose();
		locStrDesc.dispose();
		locStrUnlocked.dispose();
		
		// The localization-change binding is released too, so the row no longer reformats dates
		// after disposal.
		defaultLocalizationChangedHandle.dispose();
	}
}
