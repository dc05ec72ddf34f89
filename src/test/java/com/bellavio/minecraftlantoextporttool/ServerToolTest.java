/*
 * Opens the tool's window once for the whole class, after setting user.home, the settings file and
 * the proxies, and keeps its fields and buttons in static fields that every ordered test then
 * uses. State carries over between tests: test 2 picks a new externalPort and starts the server
 * that tests 3 and 4 rely on, and test 3 closes the LanGameEcho process. Every read or change of a
 * Swing component goes through onEdt.
 */
package com.bellavio.minecraftlantoextporttool;

import static com.bellavio.helpers.ui.awt.SwingTesting.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.StandInProcess;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window, in this order: the saved ports, Start, forwarding, the join address and Stop. The
 * public-IP lookup reaches the stand-in through the JVM's proxy settings.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerToolTest
{

    /** What the IP lookup that the test held back is answered. */
    private static final String LATE_ADDRESS = "192.0.2.1";

    @TempDir
    static Path home;
    private static File settingsFile;
    private static StandInProcess lan, ipService;
    /**
     * Replaced in test 2 and used from then on by every later test and by connect.
     */
    private static char externalPort;

    private static JFrame frame;
    private static JTextField fieldLan, fieldExternal, fieldIP;
    private static JButton buttonCopy, buttonStart;
    private static JTextArea textLog;
    /** The log's width right after the window was built, before any later event. */
    private static int logWidthAtOnce = -1;

    @BeforeAll
    static void openWindow() throws Exception
    {
        System.setProperty("user.home", home.toString());
        lan = new StandInProcess("LanGameEcho");
        ipService = new StandInProcess("PublicIpService");
        // ExternalIP asks two https addresses, which fail at once on a closed loopback port, and
        // one http address, which the stand-in answers as the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + (int)ipService.port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");

        externalPort = StandInProcess.freePort();
        settingsFile = home.resolve(".bellavio/MinecraftLANToExtPortTool/settings.json").toFile();
        settingsFile.getParentFile().mkdirs();
        Files.writeString(settingsFile.toPath(), "{\"InternalPort\": " + (int)lan.port + ", \"ExternalPort\": " + (int)externalPort + "}");

        // The check is queued behind the window's construction, ahead of anything the shown window
        // brings, so it sees the layout the constructor leaves.
        onEdt(() ->
        {
            ServerTool.main();
            // If the frame were not showing yet, findFrame would return null, the task would throw
            // and the width would stay -1.
            SwingUtilities.invokeLater(() -> logWidthAtOnce = find(findFrame(), JScrollPane.class, p -> true).getWidth());
            return null;
        });
        frame = waitFor(ServerToolTest::findFrame);
        onEdt(() ->
        {
            // Which editable field becomes fieldLan depends on find's search order; test 1
            // confirms the choice by the texts the fields hold.
            fieldLan = find(frame, JTextField.class, JTextField::isEditable);
            fieldExternal = find(frame, JTextField.class, f -> f.isEditable() && f != fieldLan);
            // The read-only field is the one that shows the join address.
            fieldIP = find(frame, JTextField.class, f -> !f.isEditable());
            buttonCopy = find(frame, JButton.class, b -> "Copy".equals(b.getText()));
            buttonStart = find(frame, JButton.class, b -> "Start".equals(b.getText()));
            // The first JTextArea found is treated as the log.
            textLog = find(frame, JTextArea.class, a -> true);
            return null;
        });
    }

    @AfterAll
    static void stopServices() throws Exception
    {
        lan.close();
        ipService.close();
    }

    @Test
    @Order(1)
    void windowShowsThePortsFromTheSettingsAndNoJoinAddress() throws Exception
    {
        assertEquals("Minecraft LAN to External Port Tool v5", onEdt(frame::getTitle));
        assertTrue(onEdt(() -> logWidthAtOnce) > 0);
        assertEquals("" + (int)lan.port, onEdt(fieldLan::getText));
        assertEquals("" + (int)externalPort, onEdt(fieldExternal::getText));
        // "..." is shown while no join address is known.
        assertEquals("...", onEdt(fieldIP::getText));
        // Copy stays disabled until an address is shown.
        assertFalse(onEdt(buttonCopy::isEnabled));
        assertEquals("Start", onEdt(buttonStart::getText));
    }

    @Test
    @Order(2)
    void startRefusesNonPortsThenSavesThePortsAndListens() throws Exception
    {
        // The file as setup wrote it, to prove that refused starts leave it untouched.
        String saved = Files.readString(settingsFile.toPath());
        String lanPort = "" + (int)lan.port;
        // A fresh port for this start; the rest of the class uses it from here on.
        externalPort = StandInProcess.freePort();
        // Each bad value is tried in each field with the other field valid: -1 and 65536 lie just
        // outside 0 to 65535, "abc" is not a number and "" is empty.
        for (String bad : new String[] { "-1", "65536", "abc", "" })
        {
            clickStart(lanPort, bad);
            clickStart(bad, "" + (int)externalPort);
            assertEquals("Start", onEdt(buttonStart::getText));
            assertEquals(saved, Files.readString(settingsFile.toPath()));
        }

        clickStart(lanPort, "" + (int)externalPort);
        assertEquals("Stop", onEdt(buttonStart::getText));
        // Removing whitespace keeps the checks independent of how the JSON is formatted.
        String json = Files.readString(settingsFile.toPath()).replaceAll("\\s", "");
        assertTrue(json.contains("\"InternalPort\":" + lanPort), json);
        assertTrue(json.contains("\"ExternalPort\":" + (int)externalPort), json);
        // The connection succeeds only if something listens on the new external port.
        new Socket(InetAddress.getLoopbackAddress(), externalPort).close();
    }

    @Test
    @Order(3)
    void aClientIsForwardedToTheLanGameBothWaysAndEitherSideClosingIsLogged() throws Exception
    {
        // 200,000 seeded bytes must come back unchanged through the tool and the echo process.
        var data = new byte[200_000];
        new Random(3).nextBytes(data);
        try (var client = connect())
        {
            client.getOutputStream().write(data);
            assertArrayEquals(data, client.getInputStream().readNBytes(data.length));
            waitForLog("Client /127.0.0.1:" + client.getLocalPort() + " connected");
            // The close comes from the client side here; the LAN-side case follows.
            client.close();
            waitForLog("Client /127.0.0.1:" + client.getLocalPort() + " disconnected");
        }
        try (var client = connect())
        {
            client.getOutputStream().write(7);
            assertEquals(7, client.getInputStream().read());
            waitForLog("Client /127.0.0.1:" + client.getLocalPort() + " connected");
            // The LAN game closes.
            lan.close();
            // A close on the LAN side must also end this client and log its disconnect.
            waitForLog("Client /127.0.0.1:" + client.getLocalPort() + " disconnected");
        }
    }

    @Test
    @Order(4)
    void theJoinAddressIsShownAndCopied() throws Exception
    {
        String joinAddress = "127.0.0.1:" + (int)externalPort;
        // The lookup runs in the background, so the field is polled until it holds loopback plus
        // the external port.
        waitFor(() -> joinAddress.equals(fieldIP.getText()) ? true : null);
        assertTrue(onEdt(buttonCopy::isEnabled));
        // The address is on the clipboard before any click, so showing it also copies it.
        assertEquals(joinAddress, clipboard());

        onEdt(() ->
        {
            // Overwriting the clipboard first proves that the Copy click puts the address back.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("other"), null);
            buttonCopy.doClick();
            return null;
        });
        assertEquals(joinAddress, clipboard());
    }

    @Test
    @Order(5)
    void stopEndsListeningAndTheLookupStartAgainWorksTheSavedPortsComeBack() throws Exception
    {
        onEdt(() ->
        {
            // The button reads Stop at this point, so the click stops the server.
            buttonStart.doClick();
            return null;
        });
        assertEquals("Start", onEdt(buttonStart::getText));
        assertEquals("...", onEdt(fieldIP::getText));
        assertFalse(onEdt(buttonCopy::isEnabled));
        // A refused connection shows nothing listens on the external port any more.
        assertThrows(ConnectException.class, ServerToolTest::connect);

        // A lookup still running at Stop is cancelled: its late answer never shows. It is held
        // back by a proxy that answers only when the test says so.
        try (var proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // accept gives up after 5 seconds instead of hanging if the tool never sends its
            // request.
            proxy.setSoTimeout(5_000);
            // Only the http proxy moves; the https proxies still point at port 9 from setup.
            System.setProperty("http.proxyPort", "" + proxy.getLocalPort());
            // This start's lookup goes to the silent proxy and waits there.
            clickStart("" + (int)lan.port, "" + (int)externalPort);
            try (var held = proxy.accept())
            {
                // Lookups from now on reach PublicIpService again, so the restart below gets a
                // real answer while the held one is still open.
                System.setProperty("http.proxyPort", "" + (int)ipService.port);
                onEdt(() ->
                {
                    // Stop then Start in one event-thread task; the held lookup belongs to the run
                    // that was just stopped.
                    buttonStart.doClick();
                    buttonStart.doClick();
                    return null;
                });
                String joinAddress = "127.0.0.1:" + (int)externalPort;
                waitFor(() -> joinAddress.equals(fieldIP.getText()) ? true : null);
                // The held lookup is answered only after the new run's address shows; if it were
                // not cancelled, LATE_ADDRESS would replace that address.
                held.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\n" + LATE_ADDRESS).getBytes(StandardCharsets.US_ASCII));
                // Half a second gives a late answer time to reach the window before the field is
                // checked.
                Thread.sleep(500);
                assertEquals(joinAddress, onEdt(fieldIP::getText));
            }
        }
        // The restarted server listens again.
        connect().close();

        // What a restart of the program loads.
        var settings = Settings.load();
        // The saved ports are those of the last successful start.
        assertEquals(lan.port, settings.InternalPort);
        assertEquals(externalPort, settings.ExternalPort);
    }

    // Helpers

    private static void clickStart(String lanPort, String externalPort) throws Exception
    {
        // All three steps run in one event-thread task, so the click sees both new texts.
        onEdt(() ->
        {
            fieldLan.setText(lanPort);
            fieldExternal.setText(externalPort);
            buttonStart.doClick();
            return null;
        });
    }

    private static Socket connect() throws IOException
    {
        var socket = new Socket(InetAddress.getLoopbackAddress(), externalPort);
        // Each blocking read gives up after 5 seconds.
        socket.setSoTimeout(5_000);
        return socket;
    }

    private static String clipboard() throws Exception
    {
        // Read on the event thread; stringFlavor data is cast to String.
        return onEdt(() -> (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    private static void waitForLog(String line) throws Exception
    {
        // The whole log text is searched each time; null tells waitFor to keep polling.
        waitFor(() -> textLog.getText().contains(line) ? true : null);
    }

    private static JFrame findFrame()
    {
        // Only a showing JFrame with exactly the tool's title matches; otherwise the result is
        // null.
        for (Frame f : Frame.getFrames())
            if (f instanceof JFrame && f.isShowing() && "Minecraft LAN to External Port Tool v5".equals(f.getTitle()))
                return (JFrame)f;
        return null;
    }
}
