package com.bellavio.minecraftlantoextporttool;

import com.bellavio.helpers.Misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A stand-in in stubs/, started on a free loopback port as the README starts it. */
final class StandInProcess implements AutoCloseable
{
    final char port;
    /** The lines it prints after the one that says it listens. */
    final BlockingQueue<String> output = new LinkedBlockingQueue<>();
    private final Process process;

    StandInProcess(String name) throws IOException, InterruptedException
    {
        port = freePort();
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "stubs/" + name + ".java", "" + (int)port)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        var lines = new BufferedReader(new InputStreamReader(process.getInputStream())).lines();
        Misc.startDaemonThread(name, () -> lines.forEach(output::add));
        // Compiling the source takes a moment; it prints a line once it listens.
        if (output.poll(30, TimeUnit.SECONDS) == null)
        {
            close();
            throw new IOException(name + " did not start on port " + (int)port);
        }
    }

    @Override
    public void close() throws InterruptedException
    {
        process.destroy();
        process.waitFor();
    }

    /** A loopback port that nothing listens on. */
    static char freePort() throws IOException
    {
        try (var socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return (char)socket.getLocalPort();
        }
    }
}
