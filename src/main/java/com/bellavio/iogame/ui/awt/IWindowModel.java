package com.bellavio.iogame.ui.awt;

import java.io.File;

/**
 * What a {@link GenericWindow} asks its game.
 */
public interface IWindowModel {
	/** @return The folder to save a screenshot in, or null to take none now. */
	File onTakeScreenshot();

	/** Called when the user closes the window. */
	void onClose();
}
