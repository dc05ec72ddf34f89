/*
 * Runs UpdateChecker against a local HttpServer that builds each answer from the request path. For
 * most paths the body is a "SIG" line, the path as the version, and two lines of extra data; for
 * "unsigned" the body lacks that first line. Each check runs on its own new ThreadDispatcher,
 * waits up to 20 seconds for the result and then disposes that dispatcher.
 */
package com.bellavio.helpers.game;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UpdateCheckerTest {

	static HttpServer server;
	static String base;

	@BeforeAll
	static void serve() throws Exception {
		// Port 0 lets the system choose a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String version = exchange.getRequestURI().getPath().substring(1);
			String body = version.equals("unsigned") ? "1.9.5\nnews" : "SIG\n" + version + "\nline 1\nline 2";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	private static UpdateChecker.Result check(String url) throws Exception {
		ThreadDispatcher dispatcher = ThreadDispatcher.runOnNewThread("test", false);
		CompletableFuture<UpdateChecker.Result> result = new CompletableFuture<>();
		// The check starts inside a dispatched action, so it begins on the dispatcher thread; the
		// current version passed in is 1.9.0.
		dispatcher.dispatch(() -> UpdateChecker.checkForUpdatesAsync(url, "SIG", "1.9.0").await(result::complete));
		try {
			return result.get(20, TimeUnit.SECONDS);
		} finally {
			dispatcher.dispose();
		}
	}

	@Test
	void onlyANewerSignedVersionCounts() throws Exception {
		// Counting 1.10.0 as newer than 1.9.0 requires comparing the parts as numbers, because as
		// text "1.10.0" sorts before "1.9.0".
		UpdateChecker.Result newer = check(base + "1.10.0");
		assertTrue(newer.Successful && newer.HasNewVersion);
		assertEquals("1.10.0", newer.Version);
		assertEquals("line 1\nline 2", newer.OtherData);

		// An equal version and an older one are both expected to be successful checks that report
		// no new version.
		assertFalse(check(base + "1.9.0").HasNewVersion);
		assertFalse(check(base + "1.8.9").HasNewVersion);
		assertTrue(check(base + "1.8.9").Successful);

		UpdateChecker.Result unsigned = check(base + "unsigned");
		assertFalse(unsigned.Successful || unsigned.HasNewVersion);
	}

	@Test
	void noConnectionIsNotSuccessful() throws Exception {
		int closedPort;
		// Binds a socket and closes it again to get a port where nothing listens, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) { closedPort = socket.getLocalPort(); }
		UpdateChecker.Result result = check("http://127.0.0.1:" + closedPort + "/");
		assertFalse(result.Successful || result.HasNewVersion);
	}
}
