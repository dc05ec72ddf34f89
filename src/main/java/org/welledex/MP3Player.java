/*
 * Plays an MP3 data source through a Decoder on a daemon thread, optionally reopening the source
 * and playing it again until stopped. start launches the thread and blocks until the first decoder
 * exists or opening fails. The shared lock guards the decoder, the startup error and the pause
 * state, so stop and setVolume can act on whichever decoder is current. When the run ends, the
 * OnDone callback receives either null or the error.
 */
package org.welledex;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.TaskSource;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.datasource.DataSource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.function.Consumer;

import javax.sound.sampled.Mixer;

public class MP3Player {
    private final Thread thread;

    private final Mixer mixer;
    private final Object lock = new Object();
    private volatile Decoder decoder;
    private volatile boolean paused;
    private volatile boolean loop;
    private volatile boolean stopped;
    private volatile float currentVol;
    private DataSource dataSource;
    private boolean started = false;
    private IOException startException;

    /**
     * Called once on the player thread, with null after a normal end or with the error that ended
     * playback.
     */
    public Consumer<IOException> OnDone;

    public MP3Player(DataSource dataSource, boolean loop) {
        this(dataSource, loop, null);
    }

    public MP3Player(DataSource dataSource, boolean loop, Mixer mixer) {
        thread = new Thread(this::run, "MP3 Player");
        thread.setDaemon(true);
        this.dataSource = dataSource;
        this.loop = loop;
        this.mixer = mixer;
        paused = false;
    }

    /**
     * Returns after the first decoder is published. An error in a later loop pass does not reach
     * this caller.
     */
    public void start() throws IOException {
        if (started)
            throw new IllegalStateException("Already started");

        started = true;
        thread.start();
        synchronized (lock) {
            // Waiting in a loop covers wakeups that come before the decoder or an error is set.
            while (decoder == null) {
                if (startException != null)
                    throw startException;
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Ends playing and looping; a decoder that run creates later is stopped at once.
     */
    public void stop() {
        synchronized (lock) {
            stopped = true;
            if (decoder != null)
                decoder.stop();
        }
    }

    private void run() {
        do {
            try {
                // Each pass opens a new stream with a 128 kB buffer and closes it after play
                // returns.
                try (BufferedInputStream bis = dataSource.openBufferedStream(0x20000/*128 kB*/)) {
                    synchronized (lock) {
                        // A new decoder is made for each pass. If stop already ran, it is stopped
                        // at once, and the stored volume is reapplied, so a volume of 0 also
                        // pauses it.
                        decoder = new Decoder();
                        if (stopped)
                            decoder.stop();
                        setVolume(currentVol);
                        lock.notifyAll();
                    }
                    // Runs outside the lock, so stop and setVolume are not held off while it
                    // plays.
                    decoder.play(bis, mixer);
                }
            } catch (Exception e) {
                synchronized (lock) {
                    // Any failure, including a non-IO one, becomes the startup error. This wakes
                    // start if it is still waiting and ends the run without looping.
                    startException = e instanceof IOException ?
                            (IOException)e :
                            new IOException("Some MP3 player error occured", e);
                    lock.notifyAll();
                }
                onDone(startException);
                return;
            }
        } while (loop && !stopped);

        onDone(null);
    }

    private void onDone(IOException e) {
        if (OnDone != null)
            OnDone.accept(e);
        else if (e != null)
            e.printStackTrace();
    }

    public void setVolume(float newVol) {
        synchronized (lock) {
            currentVol = newVol;
            if (decoder == null)
                return;

            decoder.setVolume(newVol);

            // Volume 0 pauses the decoder instead of playing silence, and any other value resumes
            // it. The paused flag keeps pause() from being called twice for the same change.
            if (newVol == 0F) {
                if (!paused) {
                    paused = true;
                    decoder.pause();
                }
            } else if (paused) {
                paused = false;
                decoder.pause();
            }
        }
    }

    public float getVolume() {
        return currentVol;
    }

    public static void playMP3(DataSource dataSource, float volume) throws IOException {
        // A volume of 0 or less plays nothing. Otherwise playback continues on the daemon thread
        // after start returns.
        if (volume <= 0F)
            return;

        MP3Player player = new MP3Player(dataSource, false);
        player.setVolume(volume);
        player.start();
    }

    public static Task<IOException> playMP3Async(DataSource dataSource, float volume) {
        Dispatcher dispatcher = Dispatcher.getForCurrentThread();
        // The token is held until the done callback has run on the caller's dispatcher.
        Disposable keepAliveToken = dispatcher.createKeepAliveToken();
        MP3Player player = new MP3Player(dataSource, false);
        player.setVolume(volume);
        TaskSource<IOException> taskSource = new TaskSource<>(player::stop);
        player.OnDone = (x) -> dispatcher.dispatch(() -> {
            // The result is set only if the task is still running, so a task that has already
            // ended is left alone.
            if (taskSource.getTask().isRunning())
                taskSource.setResult(x);
            keepAliveToken.dispose();
        });
        try {
            player.start();
        } catch (IOException e) {
            // log? We have already handled it in the onDone of the player...
        }
        return taskSource.getTask();
    }
}
