/*
 * A horizontal picker that shows one element of an array between a left and a right arrow button
 * and steps through the array one index at a time. Both arrows feed one listener that moves
 * choice, passes the step on to this spinner's own listeners through doClick, and then lets
 * checkButtons redraw the label and disable the arrow at either end. setChoice, setChoices and
 * setValue change the index directly, clamp it, and notify no listeners.
 */
package com.bellavio.helpers.ui.awt;

import com.bellavio.helpers.Misc;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GameSpinner<T> extends JPanel {
	private static final long serialVersionUID = 1L;

	private final GameButton buttonLeft, buttonRight;
	private final JLabel label;

	private int choice;
	private T[] choices;
	private boolean enabled, inited;
	private ActionListener[] als;

	public GameSpinner(int x, int y, int width, int height,
			T[] choices) {
		this(x, y, width, height, choices, null, 0);
	}

	public GameSpinner(int x, int y, int width, int height,
			T[] choices, Font f, int choice) {
		// The label between the two square arrows needs a positive width: width 150 with height 50
		// leaves 50 pixels for it, while width 100 is rejected.
		if (width <= height * 2 || Misc.notNull(choices).length == 0)
			throw new IllegalArgumentException("That doesn't work");
		// Guards setEnabled and setFont, which the superclass constructor may call before the
		// buttons and label exist.
		inited = true;
		enabled = true;
		// Null layout, so the bounds set on each child below are kept exactly as given.
		setLayout(null);
		als = new ActionListener[0];
		this.choices = choices;
		setBorder(BorderFactory.createLoweredBevelBorder());
		setBounds(x, y, width, height);
		final ActionListener al = new MyActionListener();
		setBackground(Color.WHITE);

		buttonLeft = createButton(true);
		buttonLeft.setText("<");
		buttonLeft.setBounds(0, 0, height, height);
		buttonLeft.addActionListener(al);
		add(buttonLeft);

		buttonRight = createButton(false);
		buttonRight.setText(">");
		buttonRight.setBounds(width - height, 0, height, height);
		buttonRight.addActionListener(al);
		add(buttonRight);

		label = createLabel();
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setBounds(height, 0, width - height * 2, height);
		add(label);

		if (f != null) {
			setFont(f);
		}

		// Clamps the initial index and sets the first label text and arrow states.
		setChoice(choice);

	}

	protected GameButton createButton(boolean left)
	{
		return new GameButton();
	}

	protected JLabel createLabel()
	{
		return new AntialiasedLabel();
	}

	/**
	 * Keeps its own flag instead of calling the superclass, so only the children show the change.
	 */
	public void setEnabled(boolean e) {
		enabled = e;
		if (inited) {
			checkButtons();
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getChoice() {
		return choice;
	}

	public void setChoices(T[] newChoices, int newChoice) {
		Misc.notNull(newChoices);
		// Out-of-range indices are clamped rather than rejected: with three choices, -1 becomes 0
		// and 7 becomes 2.
		if (newChoice < 0)
			newChoice = 0;
		else if (newChoice >= newChoices.length)
			newChoice = newChoices.length - 1;
		this.choices = newChoices;
		this.choice = newChoice;
		checkButtons();
	}

	public void setChoice(int c) {
		if (c < 0)
			c = 0;
		if (c >= choices.length)
			c = choices.length - 1;
		choice = c;
		checkButtons();

	}

	public boolean setValue(T t)
	{
		if(choices != null)
		{
			for (int i = 0; i < choices.length; i++) {
				final T choice = choices[i];
				// The first equal element wins; when none matches, choice stays as it was.
				if (choice.equals(t)) {
					setChoice(i);
					return true;
				}
			}
			return false;
		}
		else return false;

	}

	public T getValue()
	{
		return choices.length == 0 ? null: choices[choice];
	}

	public void doClick(boolean left) {
		// Only notifies listeners; the arrow listener has already changed the choice before this
		// call.
		final int count = als.length;
		for (int i = 0; i < count; i++) {
			als[i].actionPerformed(new ActionEvent(this,
					ActionEvent.ACTION_PERFORMED, left ? "buttonLeft"
							: "buttonRight"));
		}
	}

	public void addActionListener(ActionListener l) {
		// Copies into an array one slot longer, so listeners run in registration order.
		final int count = als.length;
		final ActionListener[] grown = new ActionListener[count + 1];
		for (int i = 0; i < count; i++) {
			grown[i] = als[i];
		}
		grown[count] = l;
		als = grown;
	}

	private void checkButtons() {
		buttonLeft.setEnabled(enabled);
		buttonRight.setEnabled(enabled);
		label.setEnabled(enabled);
		if (enabled) {
			// Arrows are disabled at the ends, so with a single choice both are disabled.
			if (choice == 0) {
				buttonLeft.setEnabled(false);
			} else {
				buttonLeft.setEnabled(true);
			}
			if (choice == choices.length - 1) {
				buttonRight.setEnabled(false);
			} else {
				buttonRight.setEnabled(true);
			}
		}
		label.setText(choices.length > 0 ? choices[choice].toString() : "?");
	}

	public void setFont(Font f) {
		super.setFont(f);
		if (inited) {
			buttonLeft.setFont(f);
			buttonRight.setFont(f);
			label.setFont(f);
		}
	}

	private class MyActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			final GameButton source = (GameButton) e.getSource();
			if (source == buttonLeft) {
				// The step stops at the ends, yet listeners are still notified. They run before
				// checkButtons, so getChoice already returns the new index while the label still
				// shows the old text.
				if (choice > 0) {
					choice--;
				}
				doClick(true);
			} else if (source == buttonRight) {
				if (choice < choices.length - 1) {
					choice++;
				}
				doClick(false);
			}
			checkButtons();
		}
	}
}
