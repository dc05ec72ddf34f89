// Stand-in for the public-IP services that com.bellavio.helpers.web.ExternalIP asks: an HTTP
// service on loopback that answers any GET with the caller's address as it sees it.
// The port tool reaches it as its HTTP proxy, through the JVM's standard proxy settings:
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> (a proxied request carries the absolute URL,
// whose path "/" this service answers like any other).
// Start: java stubs/PublicIpService.java <port>
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PublicIpService {
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String address = exchange.getRemoteAddress().getAddress().getHostAddress();
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + address);
			byte[] body = (address + "\n").getBytes(StandardCharsets.US_ASCII);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			try (var out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("public-IP stand-in on 127.0.0.1:" + port);
	}
}
