package org.welledex;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.datasource.Resource;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Plays silence.mp3 on the sound-device stand-in; the build sets ALSA_CONFIG_PATH. */
class MP3PlayerTest {

    /** Starts a looping player and stops it; null means it ended without an error. */
    private static IOException playAndStop(String resource) throws Exception {
        CompletableFuture<IOException> done = new CompletableFuture<>();
        MP3Player player = new MP3Player(new Resource(resource), true);
        player.OnDone = done::complete;
        try {
            player.start();
        } catch (IOException e) {
            // also handed to OnDone
        }
        player.stop();
        return done.get(10, TimeUnit.SECONDS);
    }

    @Test
    void stopEndsALoopingPlayerAndOneThatFailedToStart() throws Exception {
        assertNull(playAndStop("/silence.mp3"));
        assertNotNull(playAndStop("/missing.mp3"));
    }
}
