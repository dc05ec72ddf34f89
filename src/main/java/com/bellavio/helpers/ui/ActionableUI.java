package com.bellavio.helpers.ui;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.binding.Command;

/**
 * Represents a UI element that can execute an action.
 */
public interface ActionableUI extends Actionable {


	// === Implementation ======================================================

	/**
	 * Gets whether the element is enabled.
	 */
	boolean isEnabled();

	/**
	 * Sets whether the element is enabled.
	 */
	void setEnabled(boolean enabled);

	/**
	 * Gets whether the element is visible.
	 */
	boolean isVisible();

	/**
	 * Sets whether the element is visible.
	 */
	void setVisible(boolean visible);


	// === API =================================================================

	default Disposable bindCommand(Command command) {
		// The state is saved before binding so that disposing restores it.
		boolean startState=isEnabled();

		Disposable bindingAction=addOnAction(command::perform);
		Disposable bindingState=command.bind(this::setEnabled);

		// Removes the action and stops the state tracking before restoring, so the command can no
		// longer overwrite the restored state.
		return () -> {
			bindingAction.dispose();
			bindingState.dispose();
			setEnabled(startState);
			};
		}

	default Disposable bindCommandVisibility(Command command) {
		// Same as bindCommand, but the command's state drives visibility instead of the enabled
		// state.
		boolean startState=isVisible();

		Disposable bindingAction=addOnAction(command::perform);
		Disposable bindingState=command.bind(this::setVisible);

		return () -> {
			bindingAction.dispose();
			bindingState.dispose();
			setVisible(startState);
			};
		}


	}
