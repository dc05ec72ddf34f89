package com.bellavio.bockwash;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/** The score and update stand-in (stubs/ScoreServer.java), started as the README starts it. */
final class ScoreServerProcess implements AutoCloseable
{
    private final Process process;

    ScoreServerProcess(final int port, final String newestVersion) throws IOException, InterruptedException
    {
        final String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "stubs/ScoreServer.java", "" + port, newestVersion)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Compiling the source takes a moment; wait at most 30 s for the port to answer.
        for (int i = 0; i < 300; i++)
        {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port))
            {
                return;
            }
            catch (final IOException notYet)
            {
                if (!process.isAlive())
                    break;
                Thread.sleep(100);
            }
        }
        close();
        throw new IOException("The stand-in did not start on port " + port);
    }

    static int freePort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return socket.getLocalPort();
        }
    }

    static String leaderboardsUrl(final int port)
    {
        return "http://127.0.0.1:" + port + "/bockwash/leaderboards.php";
    }

    static String updateUrl(final int port)
    {
        return "http://127.0.0.1:" + port + "/bockwash/update.txt";
    }

    @Override
    public void close() throws InterruptedException
    {
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS))
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
    }
}
