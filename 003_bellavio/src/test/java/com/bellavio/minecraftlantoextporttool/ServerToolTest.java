package com.bellavio.minecraftlantoextporttool;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.Misc;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JFrame;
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
 * Jobs 1, 2, 3, 5 and 6 in one window, in this order. The public-IP lookup reaches a loopback
 * service through the JVM's proxy settings.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerToolTest {

	/** What the IP service answers to a request that the test held back. */
	private static final String LATE_ADDRESS = "192.0.2.1";

	@TempDir
	static Path home;
	private static File settingsFile;
	private static LanEcho lan;
	private static HttpServer ipService;
	private static ExecutorService ipServiceThreads;
	/** When set, the next IP request waits for it and answers LATE_ADDRESS. */
	private static final AtomicReference<CountDownLatch> hold = new AtomicReference<>();
	private static final CountDownLatch heldRequestArrived = new CountDownLatch(1);
	private static char externalPort;

	private static JFrame frame;
	private static JTextField fieldLan, fieldExternal, fieldIP;
	private static JButton buttonCopy, buttonStart;
	private static JTextArea textLog;

	@BeforeAll
	static void openWindow() throws Exception {
		System.setProperty("user.home", home.toString());
		lan = new LanEcho();

		ipServiceThreads = Executors.newCachedThreadPool();
		ipService = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		ipService.setExecutor(ipServiceThreads);
		ipService.createContext("/", exchange -> {
			String address = exchange.getRemoteAddress().getAddress().getHostAddress();
			var latch = hold.getAndSet(null);
			if (latch != null) {
				heldRequestArrived.countDown();
				try {
					latch.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				address = LATE_ADDRESS;
			}
			byte[] body = address.getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, body.length);
			try (var out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		ipService.start();
		// ExternalIP asks two https addresses, which fail at once on a closed loopback port, and
		// one http address, which the service above answers as the proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + ipService.getAddress().getPort());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + (int)LanEcho.freePort());

		externalPort = LanEcho.freePort();
		settingsFile = home.resolve(".bellavio/MinecraftLANToExtPortTool/settings.json").toFile();
		settingsFile.getParentFile().mkdirs();
		Files.writeString(settingsFile.toPath(), "{\"InternalPort\": " + (int)lan.port() + ", \"ExternalPort\": " + (int)externalPort + "}");

		ServerTool.main();
		waitFor(() -> findFrame() != null);
		onEdt(() -> {
			frame = findFrame();
			var fields = new ArrayList<JTextField>();
			collect(frame.getContentPane(), JTextField.class, fields);
			fieldLan = fields.get(0);
			fieldExternal = fields.get(1);
			fieldIP = fields.get(2);
			var buttons = new ArrayList<JButton>();
			collect(frame.getContentPane(), JButton.class, buttons);
			buttonCopy = buttons.get(0);
			buttonStart = buttons.get(1);
			var areas = new ArrayList<JTextArea>();
			collect(frame.getContentPane(), JTextArea.class, areas);
			textLog = areas.get(0);
			return null;
		});
	}

	@AfterAll
	static void stopServices() {
		ipService.stop(0);
		ipServiceThreads.shutdownNow();
		lan.close();
	}

	@Test
	@Order(1)
	void windowShowsThePortsFromTheSettingsAndNoJoinAddress() throws Exception {
		assertEquals("Minecraft LAN to External Port Tool v5", onEdt(frame::getTitle));
		assertEquals("" + (int)lan.port(), onEdt(fieldLan::getText));
		assertEquals("" + (int)externalPort, onEdt(fieldExternal::getText));
		assertEquals("...", onEdt(fieldIP::getText));
		assertFalse(onEdt(buttonCopy::isEnabled));
		assertEquals("Start", onEdt(buttonStart::getText));
	}

	@Test
	@Order(2)
	void startRefusesNonPortsThenSavesThePortsAndListens() throws Exception {
		String saved = Files.readString(settingsFile.toPath());
		String lanPort = "" + (int)lan.port();
		externalPort = LanEcho.freePort();
		for (String bad : new String[] { "-1", "65536", "abc", "" }) {
			clickStart(lanPort, bad);
			clickStart(bad, "" + (int)externalPort);
			assertEquals("Start", onEdt(buttonStart::getText));
			assertEquals(saved, Files.readString(settingsFile.toPath()));
		}

		clickStart(lanPort, "" + (int)externalPort);
		assertEquals("Stop", onEdt(buttonStart::getText));
		String json = Files.readString(settingsFile.toPath()).replaceAll("\\s", "");
		assertTrue(json.contains("\"InternalPort\":" + lanPort), json);
		assertTrue(json.contains("\"ExternalPort\":" + (int)externalPort), json);
		new Socket(InetAddress.getLoopbackAddress(), externalPort).close();
	}

	@Test
	@Order(3)
	void aClientIsForwardedToTheLanGameBothWaysAndEitherSideClosingIsLogged() throws Exception {
		var data = new byte[200_000];
		new Random(3).nextBytes(data);
		try (var client = connect()) {
			client.getOutputStream().write(data);
			assertArrayEquals(data, client.getInputStream().readNBytes(data.length));
			waitForLog("Client /127.0.0.1:" + client.getLocalPort() + " connected");
			client.close();
			waitForLog("Client /127.0.0.1:" + client.getLocalPort() + " disconnected");
		}
		try (var client = connect()) {
			client.getOutputStream().write(7);
			assertEquals(7, client.getInputStream().read());
			waitForLog("Client /127.0.0.1:" + client.getLocalPort() + " connected");
			// The LAN game closes: this client's connection is the only one still open.
			lan.accepted.forEach(Misc::forceClose);
			waitForLog("Client /127.0.0.1:" + client.getLocalPort() + " disconnected");
		}
	}

	@Test
	@Order(4)
	void theJoinAddressIsShownAndCopied() throws Exception {
		String joinAddress = "127.0.0.1:" + (int)externalPort;
		waitFor(() -> joinAddress.equals(onEdtUnchecked(fieldIP::getText)));
		assertTrue(onEdt(buttonCopy::isEnabled));
		assertEquals(joinAddress, clipboard());

		onEdt(() -> {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("other"), null);
			buttonCopy.doClick();
			return null;
		});
		assertEquals(joinAddress, clipboard());
	}

	@Test
	@Order(5)
	void stopEndsListeningAndTheLookupStartAgainWorksTheSavedPortsComeBack() throws Exception {
		onEdt(() -> {
			buttonStart.doClick();
			return null;
		});
		assertEquals("Start", onEdt(buttonStart::getText));
		assertEquals("...", onEdt(fieldIP::getText));
		assertFalse(onEdt(buttonCopy::isEnabled));
		assertThrows(ConnectException.class, ServerToolTest::connect);

		// A lookup still running at Stop is cancelled: its late answer never shows.
		var release = new CountDownLatch(1);
		hold.set(release);
		clickStart("" + (int)lan.port(), "" + (int)externalPort);
		assertTrue(heldRequestArrived.await(5, TimeUnit.SECONDS));
		onEdt(() -> {
			buttonStart.doClick();
			buttonStart.doClick();
			return null;
		});
		String joinAddress = "127.0.0.1:" + (int)externalPort;
		waitFor(() -> joinAddress.equals(onEdtUnchecked(fieldIP::getText)));
		release.countDown();
		Thread.sleep(500);
		assertEquals(joinAddress, onEdt(fieldIP::getText));
		connect().close();

		// What a restart of the program loads.
		var settings = Settings.load();
		assertEquals(lan.port(), settings.InternalPort);
		assertEquals(externalPort, settings.ExternalPort);
	}

	// Helpers

	private static void clickStart(String lanPort, String externalPort) throws Exception {
		onEdt(() -> {
			fieldLan.setText(lanPort);
			fieldExternal.setText(externalPort);
			buttonStart.doClick();
			return null;
		});
	}

	private static Socket connect() throws IOException {
		var socket = new Socket(InetAddress.getLoopbackAddress(), externalPort);
		socket.setSoTimeout(5_000);
		return socket;
	}

	private static String clipboard() throws Exception {
		return onEdt(() -> (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	private static void waitForLog(String line) {
		waitFor(() -> onEdtUnchecked(textLog::getText).contains(line));
	}

	private static JFrame findFrame() {
		for (Frame f : Frame.getFrames())
			if (f instanceof JFrame && f.isShowing() && "Minecraft LAN to External Port Tool v5".equals(f.getTitle()))
				return (JFrame)f;
		return null;
	}

	static <T extends Component> void collect(Container container, Class<T> type, List<T> found) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				collect((Container)c, type, found);
		}
	}

	static <T> T onEdt(Callable<T> action) throws Exception {
		var result = new AtomicReference<T>();
		var error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(action.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	private static <T> T onEdtUnchecked(Callable<T> action) {
		try {
			return onEdt(action);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
