/*
 * Starts the whole tool through ServerTool.main with a temporary home, saved ports and proxies
 * that make the IP lookup fail, presses Start, then throws from a fresh thread. It checks that an
 * error dialog appears whose message names a dump file containing the exception text, and that the
 * external port can be bound again afterwards, so the server was stopped. The helpers find a
 * showing window by title prefix and probe a port by trying to bind it.
 */
package com.bellavio.minecraftlantoextporttool;

import static com.bellavio.helpers.ui.awt.SwingTesting.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.StandInProcess;

import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An unhandled error, in a JVM of its own, since the error dialog stays with the window.
 */
class ServerToolErrorTest
{

    /**
     * Both the error dialog's title and its message begin with this text.
     */
    private static final String NAME = "MinecraftLANToExtPortTool v5";

    @TempDir
    static Path home;

    @Test
    void anUnhandledErrorStopsTheServerAndShowsTheErrorScreen() throws Exception
    {
        // Set before ServerTool.main runs, so the tool reads and writes settings under the
        // temporary home.
        System.setProperty("user.home", home.toString());
        // The public-IP lookup fails at once on a closed loopback port.
        String closed = "" + (int)StandInProcess.freePort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", closed);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", closed);
        char externalPort = StandInProcess.freePort();
        var settingsFile = home.resolve(".bellavio/MinecraftLANToExtPortTool/settings.json");
        Files.createDirectories(settingsFile.getParent());
        // The ports are cast to int because concatenating a char would insert a character instead
        // of digits.
        Files.writeString(settingsFile, "{\"InternalPort\": " + closed + ", \"ExternalPort\": " + (int)externalPort + "}");

        ServerTool.main();
        // findWindow returns null until the frame is showing; waitFor is handed that lookup to
        // wait on.
        var frame = waitFor(() -> findWindow(Frame.getFrames(), "Minecraft LAN"));
        onEdt(() ->
        {
            // The click runs on the event thread, as Swing requires.
            find(frame, JButton.class, b -> "Start".equals(b.getText())).doClick();
            return null;
        });
        // The bind fails, so the server is listening on the external port.
        assertFalse(canBind(externalPort));
        Thread.sleep(1000); // the IP lookup ends

        // The exception is uncaught on its own thread, so it reaches the JVM's default
        // uncaught-exception handling, which is what must bring up the dialog.
        var thread = new Thread(() ->
        {
            throw new IllegalStateException("test failure");
        }, "failing thread");
        thread.start();

        var dialog = waitFor(() -> findWindow(Window.getWindows(), NAME + " - Error"));
        // The message is read on the event thread from the first JOptionPane inside the dialog.
        String message = onEdt(() -> (String)find(dialog, JOptionPane.class, p -> true).getMessage());
        onEdt(() ->
        {
            // Closing the dialog before the asserts leaves no window open if one of them fails.
            dialog.dispose();
            return null;
        });
        assertTrue(message.startsWith(NAME + " encountered a fatal error."), message);
        // The dump path is everything after "saved to:\n", trimmed: a message ending "saved
        // to:\n/tmp/x.txt\n" gives /tmp/x.txt.
        var dump = Path.of(message.substring(message.indexOf("saved to:\n") + "saved to:\n".length()).trim());
        try
        {
            assertTrue(Files.readString(dump).contains("test failure"));
        }
        finally
        {
            Files.deleteIfExists(dump);
        }
        // The bind now succeeds, so the error stopped the server.
        assertTrue(canBind(externalPort));
    }

    private static boolean canBind(char port) throws IOException
    {
        // An unbound socket is bound to loopback and closed by the try, so a true answer leaves
        // the port free again.
        try (var socket = new ServerSocket())
        {
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private static Window findWindow(Window[] windows, String titleStart)
    {
        for (Window w : windows)
        {
            // Only Frame and JDialog titles count; any other window gets an empty title, which
            // only an empty prefix matches, and the null check covers a window without a title.
            String title = w instanceof Frame ? ((Frame)w).getTitle() : w instanceof JDialog ? ((JDialog)w).getTitle() : "";
            if (w.isShowing() && title != null && title.startsWith(titleStart))
                return w;
        }
        return null;
    }
}
