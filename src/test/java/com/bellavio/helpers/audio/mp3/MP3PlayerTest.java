package com.bellavio.helpers.audio.mp3;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.datasource.Resource;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Plays silence.mp3 on the sound-device stand-in; the build sets ALSA_CONFIG_PATH. */
class MP3PlayerTest
{

    /** Waits for the player to end; null means it ended without an error. */
    private static IOException play(String resource, boolean loop, boolean stop) throws Exception
    {
        CompletableFuture<IOException> done = new CompletableFuture<>();
        MP3Player player = new MP3Player(new Resource(resource), loop);
        player.OnDone = done::complete;
        try
        {
            player.start();
        }
        catch (IOException e)
        {
            // also handed to OnDone
        }
        if (stop) player.stop();
        return done.get(10, TimeUnit.SECONDS);
    }

    @Test
    void playsAnMp3ToItsEndAndReportsAMissingOne() throws Exception
    {
        assertNull(play("/silence.mp3", false, false));
        assertNotNull(play("/missing.mp3", false, false));
    }

    @Test
    void stopEndsALoopingPlayerAndOneThatFailedToStart() throws Exception
    {
        assertNull(play("/silence.mp3", true, true));
        assertNotNull(play("/missing.mp3", true, true));
    }
}
