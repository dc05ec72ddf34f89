/*
 * Shows every achievement as a scrolling column of AchievementPanel rows under a localized
 * "unlocked of total" header. fill sorts the list, updates the header, refills reusable rows in
 * order, and then adds or removes rows from the column to match the list length. Rows taken out of
 * the column stay in achievementPanels for later reuse and are disposed together in dispose.
 */
package com.bellavio.iogame.achievements.awt;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.localizer.ILocalizer;
import com.bellavio.helpers.localizer.LocalizedString;
import com.bellavio.helpers.ui.awt.UnexpandingPanel;
import com.bellavio.iogame.achievements.Achievement;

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

public class AchievementsView extends JPanel implements IDisposable {
	private final static long serialVersionUID = 1;
	
	/*
	 * Instantiation-dependencies
	 */
	protected final ILocalizer localizer;
	
	private final JPanel panel_list;
	private final JLabel label_numUnlocked;
	private final transient LocalizedString label_numUnlocked_Text;
	private final boolean devmode;
	private final List<AchievementPanel> achievementPanels = new ArrayList<>();
	
	protected Font _fontRegular;
	protected Font _fontBold;
	
	/*==== Constructors ====*/
	
	public AchievementsView(ILocalizer localizer, boolean devmode) {
		super(new BorderLayout());
		
		this.devmode = devmode;
		
		// setFont is overridden, so this call derives the header, regular and bold fonts before
		// any rows are built. The label does not exist yet, which is why setFonts checks for null.
		setFont(getFont()); //Make sure font sizes are set.
		
		this.localizer = localizer;
		
		setOpaque(false);
		setBorder(new EmptyBorder(20, 0, 10, 0));
		
		label_numUnlocked = new JLabel();
			label_numUnlocked_Text = new LocalizedString(localizer, "_Achievements_NumUnlocked", label_numUnlocked::setText, new Object[] { 0, 0 });
			label_numUnlocked.setFont(getFont());
			label_numUnlocked.setBorder(new EmptyBorder(0, 0, 10, 0));
		add(label_numUnlocked, BorderLayout.NORTH);
		
		panel_list = new JPanel(null);
			panel_list.setOpaque(false);
			panel_list.setLayout(new BoxLayout(panel_list, BoxLayout.Y_AXIS));
		JScrollPane scroller_list = new JScrollPane(panel_list);
			scroller_list.getVerticalScrollBar().setUnitIncrement(10);
			//Make scroller transparent.
			scroller_list.getViewport().setOpaque(false);
			scroller_list.setOpaque(false);
			
			JPanel panel_listwrapper = new UnexpandingPanel(scroller_list); {
				JPanel background = new JPanel(null); //Semi-transparent background behind the transparent list.
					background.setBackground(new Color(0,0,0,150));
				panel_listwrapper.add(background);
			}
		add(panel_listwrapper, BorderLayout.CENTER);
	}
	
	/*==== Font Management ====*/
	
	@Override
	public void setFont(Font font) {
		// Both sizes are 16 here; a subclass can override them to make the row text smaller than
		// the header.
		super.setFont(font.deriveFont(getNormalFontSize()));
		Font fontSmaller = font.deriveFont(getSmallFontSize());
		setFonts(getFont(), fontSmaller, fontSmaller.deriveFont(Font.BOLD));
	}
	public void setFonts(Font fontUnlocked, Font fontRegular, Font fontBold) {
		super.setFont(fontUnlocked);
		if (label_numUnlocked != null) label_numUnlocked.setFont(fontUnlocked);
		_fontRegular = fontRegular;
		_fontBold = fontBold;
	}
	protected float getNormalFontSize() {
		return 16;
	}
	protected float getSmallFontSize() {
		return 16;
	}
	
	/*==== Filling out 'list' ====*/
	
	public void fill(List<Achievement> achievements) {
		// This sorts the caller's list in place. compareTo puts unlocked achievements first and
		// then orders by id.
		Collections.sort(achievements);
		
		// The header gets the unlocked count and the total, for example 3 and 10.
		label_numUnlocked_Text.setArguments(achievements.stream().filter(Achievement::isUnlocked).count(), achievements.size());
		
		Iterator<AchievementPanel> iter = achievementPanels.iterator();
		for (Achievement achievement : achievements) {
			AchievementPanel panel;
			// Once rows run out, iter is dropped. Adding to achievementPanels while iterating over
			// it would make any further next() call throw ConcurrentModificationException.
			if (iter == null || !iter.hasNext()) { //If needs to create MORE achievement rows...
				panel = new AchievementPanel(localizer, _fontRegular, _fontBold);
				iter = null;
				achievementPanels.add(panel);
			} else { //If can REUSE a achievement row...
				panel = iter.next();
			}
			panel.set(achievement, devmode);
		}
		
		int numRowsNeeded = achievements.size();
		// Component i of the column is always achievementPanels.get(i), because rows are added and
		// removed only at the end. For example, 5 shown and 3 needed removes index 4 and then
		// index 3.
		while (true) {
			int numRowsAvailable = panel_list.getComponentCount();
			if (numRowsAvailable < numRowsNeeded) { //If need to ADD MORE rows...
				panel_list.add(achievementPanels.get(numRowsAvailable).getPanel());
			} else if (numRowsAvailable <= numRowsNeeded) { //If enough rows...
				break;
			} else { //If too many rows...
				panel_list.remove(achievementPanels.get(numRowsAvailable-1).getPanel());
			}
		}
		VTask.delay(0.0).await(this::repaint); //Repaint once the panels finish expanding/collapsing.
	}
	
	/*==== IDisposable ====*/
	
	@Override
	public void dispose() {
		label_numUnlocked_Text.dispose();
		
		// This also disposes rows no longer in the column, since all of them stay in
		// achievementPanels.
		achievementPanels.forEach(AchievementPanel::dispose);
		achievementPanels.clear();
	}
}
