package com.bellavio.helpers.ui.awt;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Tells the user about a fatal error in a modal error dialog. The dialog is shown on the EDT; a
 * caller on another thread waits until the user has closed it. The program is not ended here.
 */
public final class ErrorScreen {

	private static final DateTimeFormatter FILE_TIMESTAMP = DateTimeFormatter
			.ofPattern("yyyyMMdd-HHmmss");

	private ErrorScreen() {
	}

	/**
	 * Shows the error with the program's name and the exception text.
	 *
	 * @param parent Component the dialog is centred on, may be null
	 */
	public static void show(Component parent, Throwable error, String programName) {
		showDialog(parent, programName, buildMessage(error, programName));
	}

	/**
	 * Like show, but first writes the full stack trace to a file and names it in the message. The
	 * file is "&lt;programName&gt;-error-&lt;timestamp&gt;.txt" in the working directory, or in the
	 * temp directory if the working directory is not writable.
	 */
	public static void showAndDump(Component parent, Throwable error, String programName) {
		var message = new StringBuilder(buildMessage(error, programName));
		message.append("\n\n");
		try {
			var file = dump(error, programName);
			message.append("The error details were saved to:\n").append(file.getAbsolutePath());
		} catch (IOException e) {
			message.append("The error details could not be saved (").append(e).append(").");
		}
		showDialog(parent, programName, message.toString());
	}

	private static String buildMessage(Throwable error, String programName) {
		return programName + " encountered a fatal error.\n\n" +
				(error == null ? "Unknown error" : error.toString());
	}

	/**
	 * Writes the program name, the time and the stack trace; returns the file written.
	 */
	private static File dump(Throwable error, String programName) throws IOException {
		var now = LocalDateTime.now();
		// Characters that are not safe in file names, spaces included, become '_'.
		var safeName = String.valueOf(programName).replaceAll("[^A-Za-z0-9._-]", "_");
		var fileName = safeName + "-error-" + now.format(FILE_TIMESTAMP) + ".txt";

		var sw = new StringWriter();
		try (var pw = new PrintWriter(sw)) {
			pw.println(programName);
			pw.println(now);
			pw.println();
			if (error == null)
				pw.println("Unknown error");
			else
				error.printStackTrace(pw);
		}
		var text = sw.toString();

		var file = new File(fileName);
		try {
			Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
		} catch (IOException e) {
			file = new File(System.getProperty("java.io.tmpdir"), fileName);
			Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
		}
		return file;
	}

	private static void showDialog(Component parent, String programName, String message) {
		Runnable show = () -> JOptionPane.showMessageDialog(parent, message, programName + " - Error",
				JOptionPane.ERROR_MESSAGE);
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(show);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			System.err.println(message);
		}
	}
}
