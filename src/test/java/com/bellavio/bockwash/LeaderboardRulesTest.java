package com.bellavio.bockwash;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.bockwash.GameMode.EDifficulty;
import com.bellavio.bockwash.GameMode.EDuration;
import com.bellavio.bockwash.GameMode.EMode;
import com.bellavio.bockwash.GameMode.Level;
import com.bellavio.bockwash.LeaderboardMgr.InternetStatus;
import com.bellavio.bockwash.LeaderboardMgr.LBEntry;
import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the internet scoreboard rests on: which board a game goes to, and how the list the
 * server sends is read. The replies here are ones the stand-in never sends, so a server of this
 * test's own gives them.
 */
class LeaderboardRulesTest
{
    static HttpServer server;
    static volatile String reply;
    /** The manager is used from one thread, as in the game. */
    static final ThreadDispatcher dispatcher = ThreadDispatcher.runOnNewThread("test", false);

    @BeforeAll
    static void serve() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            final byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Read once, when LeaderboardMgr is first used.
        System.setProperty("bockwash.leaderboardsUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/lb");
    }

    @AfterAll
    static void stop()
    {
        server.stop(0);
        dispatcher.dispose();
    }

    private static int id(final EMode mode, final Level level, final boolean hardcore, final boolean coop)
    {
        return LeaderboardMgr.getInetIDForGameMode(new GameMode.Info(mode, level, hardcore, coop));
    }

    @Test
    void theBoardGoesByModeLevelHardcoreAndCoop()
    {
        assertEquals(0, id(EMode.HERDE, Level.LOW, false, false));
        assertEquals(5, id(EMode.HERDE, Level.HIGH, true, false));
        assertEquals(10, id(EMode.SALON, Level.LOW, false, false));
        assertEquals(14, id(EMode.SALON, Level.MEDIUM, true, false));
        assertEquals(22, id(EMode.HATSHOT, Level.HIGH, false, false));
        assertEquals(21, id(EMode.HATSHOT, Level.MEDIUM, true, false));
        assertEquals(114, id(EMode.SALON, Level.MEDIUM, true, true));
        assertEquals(100, id(EMode.HERDE, Level.LOW, false, true));
        assertEquals(-1, id(EMode.ZEN, Level.MEDIUM, false, true));
        assertEquals(-1, LeaderboardMgr.getInetIDForGameMode(null));
        // Herde's level follows the difficulty, the timed modes' the duration.
        assertEquals(2, LeaderboardMgr.getInetIDForGameMode(new GameMode(false, EMode.HERDE, EDifficulty.HARD, EDuration.INFINITE, false, false).Info));
        assertEquals(11, LeaderboardMgr.getInetIDForGameMode(new GameMode(false, EMode.SALON, EDifficulty.MEDIUM, EDuration.MEDIUM, false, false).Info));
    }

    @Test
    void theListIsReadBoardByBoard(@TempDir final Path dir) throws Exception
    {
        final LeaderboardMgr mgr = new LeaderboardMgr(new HiddenSettingsMgr(dir.toFile()), null);
        final GameMode.Info salonShort = new GameMode.Info(EMode.SALON, Level.LOW, false, false);

        assertEquals(InternetStatus.Done, load(mgr, "// eof\n"));
        assertEquals(0, mgr.getInetEntries(salonShort).length);

        final String anna = "MS45LjA=|QW5uYQ==|300|7|1700000000"; // "1.9.0", "Anna"
        assertEquals(InternetStatus.Done, load(mgr, "--- 10\n" + anna + "\nMS45LjA=|Qm9i|200|3\n"
                + "MS45LjA=|Q2FybA==|many|2|1700000000\n--- 0 herde\n" + anna + "\n// eof\n"));
        final LBEntry[] entries = mgr.getInetEntries(salonShort);
        assertEquals(2, entries.length, "the entry with four fields is left out");
        assertEquals("Anna", entries[0].Name);
        assertEquals("1.9.0", entries[0].Version);
        assertEquals(300, entries[0].Score);
        assertEquals(7, entries[0].SecScore);
        assertEquals(1700000000L, entries[0].Date);
        assertEquals("Carl", entries[1].Name);
        assertEquals(0, entries[1].Score, "a bad number counts as 0");
        assertEquals(1, mgr.getInetEntries(new GameMode.Info(EMode.HERDE, Level.LOW, false, false)).length);

        // A single line other than "// eof" is a server error, and the boards read before stay.
        assertEquals(InternetStatus.ServerError, load(mgr, "database down\n"));
        assertEquals(2, mgr.getInetEntries(salonShort).length);
    }

    /** Requests the list as the leaderboards screen does and waits for the status it ends in. */
    private static InternetStatus load(final LeaderboardMgr mgr, final String body) throws Exception
    {
        reply = body;
        final CompletableFuture<InternetStatus> status = new CompletableFuture<>();
        dispatcher.dispatch(() ->
        {
            mgr.requestInetData(true);
            mgr.InetStatus.await(x -> x != InternetStatus.RequestingData, () -> status.complete(mgr.InetStatus.get()));
        });
        return status.get(20, TimeUnit.SECONDS);
    }
}
