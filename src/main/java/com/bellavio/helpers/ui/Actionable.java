package com.bellavio.helpers.ui;

import com.bellavio.helpers.Disposable;

/**
 * Anything that can report activation to registered actions.
 */
public interface Actionable {


	/**
	 * Adds an action to perform when the connected UI element activates.
	 * @param action the action.
	 * @return a disposable that unregisters the action.
	 */
	Disposable addOnAction(Runnable action);


	}
