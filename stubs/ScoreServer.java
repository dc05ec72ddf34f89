// Stand-in for BockWash's score server and update server (the maker's servers behind
// https://scores.example/bockwash/leaderboards.php and https://bockwash.example/update.txt, not
// reachable here): an HTTP service on loopback speaking what the game's client code implies.
//   /bockwash/leaderboards.php?submit=<S>  S is base64 of "base64(version)|base64(name)|score|secScore|boardId"
//       (com.bellavio.bockwash.LeaderboardMgr); stores the entry with the server's time in seconds on
//       its board and answers its 0-based place among the board's best ten, -1 below them, or
//       "you fail" for anything malformed.
//   /bockwash/leaderboards.php?showdata=1&version=<v>  every board as "--- <id>" followed by its
//       entries best first, "base64(version)|base64(name)|score|secScore|date", ten at most a board,
//       then "// eof".
//   /bockwash/update.txt  the update file com.bellavio.helpers.game.UpdateChecker reads: the signature
//       BockWash gives, the newest version (from the command line), the text that comes with it.
// Entries are kept in memory only. The game reaches it through two system properties:
// -Dbockwash.leaderboardsUrl=http://127.0.0.1:<port>/bockwash/leaderboards.php
// -Dbockwash.updateUrl=http://127.0.0.1:<port>/bockwash/update.txt
// Start: java stubs/ScoreServer.java <port> <newest version>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ScoreServer {
	/** BockWash.UPDATE_SIGNATURE, the first line of a genuine update file */
	static final String UPDATE_SIGNATURE = "BockWash update file";

	/** One stored entry; version and name stay base64 as received, seq orders entries of the same second */
	record Entry(String version, String name, int score, int secScore, long date, long seq) {}

	static final Map<Integer, List<Entry>> boards = new TreeMap<>();
	static long nextSeq;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		String newestVersion = args[1];
		var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/bockwash/leaderboards.php", exchange -> {
			String answer = leaderboards(exchange.getRequestURI().getRawQuery());
			System.out.println("GET " + exchange.getRequestURI() + " -> " + answer.lines().findFirst().orElse(""));
			reply(exchange, 200, answer);
		});
		server.createContext("/bockwash/update.txt", exchange -> {
			System.out.println("GET " + exchange.getRequestURI() + " -> " + newestVersion);
			reply(exchange, 200, UPDATE_SIGNATURE + "\n" + newestVersion + "\nBockWash " + newestVersion
					+ " is out: a stand-in update notice from this machine.\n");
		});
		server.createContext("/", exchange -> reply(exchange, 404, "not found\n"));
		server.start();
		System.out.println("score and update stand-in on 127.0.0.1:" + port + ", offering version " + newestVersion);
	}

	static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (var out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The raw query is read as sent: base64's '+', '/' and '=' arrive unescaped. */
	static synchronized String leaderboards(String rawQuery) {
		Map<String, String> query = new TreeMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		if (query.containsKey("submit")) return submit(query.get("submit"));
		if ("1".equals(query.get("showdata"))) return showData();
		return "you fail\n";
	}

	static String submit(String encoded) {
		String[] fields;
		int score, secScore, id;
		try {
			fields = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8).split("\\|", -1);
			if (fields.length != 5) return "you fail\n";
			Base64.getDecoder().decode(fields[0]);
			Base64.getDecoder().decode(fields[1]);
			score = Integer.parseInt(fields[2]);
			secScore = Integer.parseInt(fields[3]);
			id = Integer.parseInt(fields[4]);
		} catch (IllegalArgumentException e) { // bad base64 or a bad number
			return "you fail\n";
		}
		int base = id >= 100 ? id - 100 : id;
		if (base < 0 || !(base <= 5 || (base >= 10 && base <= 15) || (base >= 20 && base <= 22))) return "you fail\n";

		Entry entry = new Entry(fields[0], fields[1], score, secScore, System.currentTimeMillis() / 1000L, nextSeq++);
		List<Entry> board = boards.computeIfAbsent(id, x -> new ArrayList<>());
		board.add(entry);
		board.sort(ranking(base <= 5));
		while (board.size() > 10) board.remove(10);
		return board.indexOf(entry) + "\n";
	}

	/** The client's rule (LeaderboardMgr): Herde boards (0-5) lower score first, the others higher; then higher secScore; then newer. */
	static Comparator<Entry> ranking(boolean lowerFirst) {
		Comparator<Entry> byScore = Comparator.comparingInt(Entry::score);
		return (lowerFirst ? byScore : byScore.reversed())
				.thenComparing(Comparator.comparingInt(Entry::secScore).reversed())
				.thenComparing(Comparator.comparingLong(Entry::date).reversed())
				.thenComparing(Comparator.comparingLong(Entry::seq).reversed());
	}

	static String showData() {
		StringBuilder sb = new StringBuilder();
		boards.forEach((id, entries) -> {
			sb.append("--- ").append(id).append('\n');
			for (Entry e : entries)
				sb.append(e.version()).append('|').append(e.name()).append('|').append(e.score()).append('|')
						.append(e.secScore()).append('|').append(e.date()).append('\n');
		});
		return sb.append("// eof\n").toString();
	}
}
