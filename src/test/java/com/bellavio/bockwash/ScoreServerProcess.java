/*
 * Launches the ScoreServer script from stubs on a given loopback port, passing the version it
 * should offer as newest, and builds the leaderboard and update URLs that point the game at that
 * port.
 */
package com.bellavio.bockwash;

import com.bellavio.helpers.StandInProcess;

import java.io.IOException;

/** The score and update stand-in (stubs/ScoreServer.java), started as the README starts it. */
final class ScoreServerProcess extends StandInProcess
{
    ScoreServerProcess(final int port, final String newestVersion) throws IOException, InterruptedException
    {
        super("ScoreServer", port, newestVersion);
    }

    static String leaderboardsUrl(final int port)
    {
        return "http://127.0.0.1:" + port + "/bockwash/leaderboards.php";
    }

    static String updateUrl(final int port)
    {
        return "http://127.0.0.1:" + port + "/bockwash/update.txt";
    }
}
