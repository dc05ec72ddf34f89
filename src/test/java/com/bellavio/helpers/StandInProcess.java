package com.bellavio.helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A stand-in in stubs/, started on a loopback port as the README starts it. */
public class StandInProcess implements AutoCloseable {
	public final char port;
	/** The lines it prints after the one that says it listens. */
	public final BlockingQueue<String> output = new LinkedBlockingQueue<>();
	private final Process process;

	/** On a free port. */
	public StandInProcess(String name) throws IOException, InterruptedException {
		this(name, freePort());
	}

	/** Runs "java stubs/&lt;name&gt;.java &lt;port&gt; &lt;args&gt;". */
	public StandInProcess(String name, int port, String... args) throws IOException, InterruptedException {
		this.port = (char)port;
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		var command = new ArrayList<>(List.of(java, "stubs/" + name + ".java", "" + port));
		command.addAll(List.of(args));
		process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		var lines = new BufferedReader(new InputStreamReader(process.getInputStream())).lines();
		Misc.startDaemonThread(name, () -> lines.forEach(output::add));
		// Compiling the source takes a moment; it prints a line once it listens.
		if (output.poll(30, TimeUnit.SECONDS) == null) {
			close();
			throw new IOException(name + " did not start on port " + port);
		}
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	/** A loopback port that nothing listens on. */
	public static char freePort() throws IOException {
		try (var socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return (char)socket.getLocalPort();
		}
	}
}
