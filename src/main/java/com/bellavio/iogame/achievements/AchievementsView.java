/*
 * Lays out a scrollable column of achievement rows under a header that counts unlocked against
 * total achievements. fill sorts the list and reuses existing AchievementPanel instances in order,
 * creating new ones only when more rows are needed. It then adds or removes row panels in the list
 * container until the component count matches the achievement count. Panels beyond the current
 * count are kept for later reuse and are released only by dispose. Font sizes come from
 * overridable getters, and setFont derives the header and row fonts from one base font.
 */
package com.bellavio.iogame.achievements;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.localizer.LocalizedString;
import com.bellavio.helpers.localizer.Localizer;
import com.bellavio.helpers.ui.awt.UnexpandingPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class AchievementsView extends JPanel implements Disposable {
	
	private static final long serialVersionUID = 1L;
	
	
	protected final Localizer localizer;
	private final JPanel panel_list;
	private final JLabel label_numUnlocked;
	private final transient LocalizedString label_numUnlocked_Text;
	private final boolean devmode;
	private final List<AchievementPanel> achievementPanels = new ArrayList<>();
	
	protected Font fontRegular;
	protected Font fontBold;
	
	
	public AchievementsView(final Localizer localizer, final boolean devmode) {
		super(new BorderLayout());
		this.devmode = devmode;
		// Runs the overridden setFont with the inherited font so that fontRegular and fontBold are
		// set before any row is built; label_numUnlocked is still null at this point, hence the
		// null check in setFonts.
		this.setFont(super.getFont());
		this.localizer = localizer;
		setOpaque(false);
		setBorder(new EmptyBorder(20, 0, 10, 0));
		
		label_numUnlocked = new JLabel();
		label_numUnlocked_Text = new LocalizedString(localizer, "_Achievements_NumUnlocked", label_numUnlocked::setText, 0, 0);
		label_numUnlocked.setFont(super.getFont());
		label_numUnlocked.setBorder(new EmptyBorder(0, 0, 10, 0));
		add(label_numUnlocked, BorderLayout.NORTH);
		
		panel_list = new JPanel(null);
		panel_list.setOpaque(false);
		panel_list.setLayout(new BoxLayout(panel_list, BoxLayout.Y_AXIS));
		final JScrollPane scroller_list = new JScrollPane(panel_list);
		scroller_list.getVerticalScrollBar().setUnitIncrement(10);
		scroller_list.getViewport().setOpaque(false);
		scroller_list.setOpaque(false);
		final JPanel panel_listwrapper = new UnexpandingPanel(scroller_list);
		final JPanel background = new JPanel(null);
		background.setBackground(new Color(0, 0, 0, 150));
		panel_listwrapper.add(background);
		add(panel_listwrapper, BorderLayout.CENTER);
	}
	
	@Override
	public void setFont(final Font font) {
		super.setFont(font.deriveFont(this.getNormalFontSize()));
		final Font fontSmaller = font.deriveFont(this.getSmallFontSize());
		this.setFonts(this.getFont(), fontSmaller, fontSmaller.deriveFont(Font.BOLD));
	}
	
	public void setFonts(final Font fontUnlocked, final Font fontRegular, final Font fontBold) {
		super.setFont(fontUnlocked);
		if (this.label_numUnlocked != null) { this.label_numUnlocked.setFont(fontUnlocked); }
		this.fontRegular = fontRegular;
		this.fontBold = fontBold;
	}
	
	protected float getNormalFontSize() { return 16; }
	
	protected float getSmallFontSize() { return 16; }
	
	/** Shows the given achievements sorted, reusing existing panels where possible */
	public void fill(final List<Achievement> achievements) {
		// Sorts the caller's list in place, using Achievement's natural order.
		Collections.sort(achievements);
		this.label_numUnlocked_Text.setArguments(achievements.stream().filter(Achievement::isUnlocked).count(), achievements.size());
		Iterator<AchievementPanel> iter = achievementPanels.iterator();
		for (final Achievement achievement : achievements) {
			final AchievementPanel panel;
			// Once the iterator runs out it is set to null, so every further achievement gets a
			// new panel.
			if (iter != null && iter.hasNext()) { panel = iter.next(); }
			else {
				iter = null;
				panel = new AchievementPanel(this.localizer, this.fontRegular, this.fontBold);
				achievementPanels.add(panel);
			}
			panel.set(achievement, this.devmode);
		}
		final int numRowsNeeded = achievements.size();
		// Re-reads the component count on each pass: it adds the next panel by index while rows
		// are short, removes the last while there are too many, and returns once the counts are
		// equal. For example, with 3 shown and 5 needed it adds panels 3 and 4.
		for (int numRowsAvailable = this.panel_list.getComponentCount();; numRowsAvailable = this.panel_list.getComponentCount()) {
			if (numRowsAvailable < numRowsNeeded) {
				this.panel_list.add(achievementPanels.get(numRowsAvailable).getPanel());
			}
			else if (numRowsAvailable <= numRowsNeeded) {
				// The repaint is queued through a zero-delay task instead of being called
				// directly.
				VTask.delay(0).await(this::repaint);
				return;
			}
			else {
				this.panel_list.remove(achievementPanels.get(numRowsAvailable - 1).getPanel());
			}
		}
	}
	
	@Override
	public void dispose() {
		this.label_numUnlocked_Text.dispose();
		achievementPanels.forEach(AchievementPanel::dispose);
		achievementPanels.clear();
	}
	
}
