// Stand-in for the LAN game the port tool forwards to (Minecraft's "open to LAN" game server):
// a plain TCP service on loopback that sends back whatever each connection sends it.
// Start: java stubs/LanGameEcho.java <port>
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LanGameEcho {
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		try (var server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("LAN game stand-in echoing on 127.0.0.1:" + port);
			while (true) {
				Socket socket = server.accept();
				System.out.println("connected: " + socket.getRemoteSocketAddress());
				new Thread(() -> echo(socket)).start();
			}
		}
	}

	private static void echo(Socket socket) {
		try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
			in.transferTo(out);
		} catch (IOException ignored) {
			// the other side went away
		}
		System.out.println("disconnected: " + socket.getRemoteSocketAddress());
	}
}
