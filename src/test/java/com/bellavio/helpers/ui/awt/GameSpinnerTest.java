/*
 * Runs Swing components on the event thread through onEdt. A three-value GameSpinner has its two
 * arrow buttons told apart by x position. A GameButton's first action disposes its own
 * registration in the middle of a click.
 */
package com.bellavio.helpers.ui.awt;

import static com.bellavio.helpers.ui.awt.SwingTesting.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GameSpinnerTest {

	@Test
	void eachArrowTellsItsOwnDirection() throws Exception {
		List<String> seen = onEdt(() -> {
			GameSpinner<String> spinner = new GameSpinner<>(0, 0, 200, 40, new String[] { "a", "b", "c" }, null, 1);
			List<String> commands = new ArrayList<>();
			spinner.addActionListener(e -> commands.add(e.getActionCommand() + " " + spinner.getValue()));
			// The left arrow sits at x 0; each click's listener records the action command
			// followed by the current value, expected "a" after left and "b" after right.
			find(spinner, GameButton.class, b -> b.getX() == 0).doClick();
			find(spinner, GameButton.class, b -> b.getX() > 0).doClick();
			return commands;
		});
		assertEquals(List.of("buttonLeft a", "buttonRight b"), seen);
	}

	@Test
	void anActionMayRemoveItselfWhileTheClickIsHandled() throws Exception {
		List<String> runs = onEdt(() -> {
			GameButton button = new GameButton("x");
			List<String> actions = new ArrayList<>();
			Disposable[] first = new Disposable[1];
			first[0] = button.addOnAction(() -> {
				actions.add("first");
				first[0].dispose();
			});
			button.addOnAction(() -> actions.add("second"));
			button.doClick();
			// The first click still ran "second" after the removal, and this second click shows
			// that "first" is gone.
			button.doClick();
			return actions;
		});
		assertEquals(List.of("first", "second", "second"), runs);
	}
}
