/*
 * Starts the game with a new temporary user home and dispatches a task to it that throws. It then
 * waits for the error dialog and checks that the message names the game and the exception text,
 * and that the game has stopped.
 */
package com.bellavio.bockwash;

import static com.bellavio.helpers.ui.awt.SwingTesting.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/** In a JVM of its own, since the error ends the game. */
class BockWashErrorTest
{
    @Test
    void aFatalErrorStopsTheGameAndShowsTheErrorScreen() throws Exception
    {
        System.setProperty("user.home", Files.createTempDirectory("bockwash-home").toString());
        BockWash game = new BockWash();
        game.start(new String[0]).dispatch(() -> { throw new IllegalStateException("boom"); });

        // Polls every window until a JDialog is showing; the lambda returns null while none is.
        JDialog dialog = waitFor(() ->
        {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
            return null;
        });
        JOptionPane pane = onEdt(() -> find(dialog, JOptionPane.class, x -> true));
        assertTrue(String.valueOf(pane.getMessage()).contains(game.getFullName()));
        assertTrue(String.valueOf(pane.getMessage()).contains("boom"));
        assertTrue(game.isStopped());
        // The dialog is disposed on the event dispatch thread.
        onEdt(() -> { dialog.dispose(); return null; });
    }
}
