/*
 * Plays an MP3 from an IDataSource on a daemon thread, optionally restarting it from the beginning
 * until stopped. start launches the thread and blocks on lock until run has created a decoder or
 * recorded an error. Volume and balance are stored under lock, pushed to the current decoder, and
 * reapplied by run to each new decoder. stop sets a flag and stops the current decoder. When run
 * ends it reports once through OnDone, with null or the error.
 */
package com.bellavio.helpers.audio.mp3;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.TaskSource;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.audio.IAudioSource;
import com.bellavio.helpers.datasource.IDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

import javax.sound.sampled.Mixer;

import org.welledex.Decoder;

public class MP3Player implements IAudioSource
{
    /**
     * Runs run(); as a daemon thread it does not keep the JVM alive by itself.
     */
    private final Thread thread;
    /**
     * Null when built with the two-argument constructor; handed as is to each decoder.play call.
     */
    private final Mixer mixer;
    /**
     * Guards decoder creation, volume, balance and startException, and is the monitor that start
     * waits on.
     */
    private final Object lock = new Object();

    /**
     * Null until run creates the first decoder, then replaced on each loop pass; start waits for
     * it to become non-null.
     */
    private volatile Decoder decoder;
    private volatile boolean loop;
    private volatile boolean stopped;

    /** Stored volume, applied to each decoder when it is created */
    private float _volume = 1;
    /** Stored balance, applied to each decoder when it is created */
    private float _balance = 0;

    private IDataSource dataSource;
    /**
     * Set without the lock, so start is meant to be called from a single thread and only once.
     */
    private boolean started = false;
    /**
     * Set by run when a pass fails; start rethrows it if it is still waiting.
     */
    private IOException startException;

    /**
     * Called on the player thread when run finishes, with null on a normal end or the error; if
     * unset, errors are printed instead.
     */
    public Consumer<IOException> OnDone;

    public MP3Player(IDataSource dataSource, boolean loop)
    {
        this(dataSource, loop, null);
    }

    public MP3Player(IDataSource dataSource, boolean loop, Mixer mixer)
    {
        thread = new Thread(this::run, "MP3 Player");
        thread.setDaemon(true);
        this.dataSource = dataSource;
        this.loop = loop;
        this.mixer = mixer;
    }

    /** Starts playing the mp3 and waits until sound playing has started */
    public void start() throws IOException
    {
        // A second call, including one made through play, throws IllegalStateException.
        if(started)
            throw new IllegalStateException("Already started");
        started = true;
        thread.start();
        synchronized (lock)
        {
            while (decoder == null)
            {
                // Both checks happen before waiting, because run may have created the decoder or
                // failed, and already notified, before this thread took the lock.
                if(startException != null) throw startException;
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public void play(float volume)
    {
        // Stored first, so run applies this volume to the first decoder.
        setVolume(volume);
        try
        {
            start();
        }
        catch (IOException e)
        {
            Log.UI.errorFull("Error playing MP3", e);
        }
    }

    public void stop()
    {
        synchronized (lock)
        {
            // Setting stopped ends looping after the current pass; decoder.stop ends that pass. A
            // decoder created later is stopped by run at once.
            stopped = true;
            if (decoder != null)
                decoder.stop();
        }
    }

    private void run()
    {
        try
        {
            do
            {
                // The stream is reopened on every pass so a loop starts again from the beginning,
                // and try-with-resources closes it after each pass; the buffer is 128 * 1024 =
                // 131072 bytes.
                try (InputStream bis = dataSource.openBufferedStream(128 * 1024))
                {
                    synchronized (lock)
                    {
                        // Created under the lock, so stop and the setters see either the old
                        // decoder or the new one with its flags already applied.
                        decoder = new Decoder();
                        // Covers a stop call made before this decoder existed.
                        if (stopped)
                            decoder.stop();
                        // Pushes the stored values onto the new decoder, including a pause when
                        // volume <= 0; the lock is reentrant, so this nested call does not block.
                        setVolumeAndBalance(_volume, _balance);
                        lock.notifyAll();
                    }
                    // Called outside the lock, so stop and the setters can take the lock while
                    // this call runs.
                    decoder.play(bis, mixer);
                }
            } while (loop && !stopped);
        }
        catch (Exception e)
        {
            synchronized (lock)
            {
                // Other exception types are wrapped, so start can rethrow them as IOException.
                startException = (e instanceof IOException)
                        ? (IOException)e
                        : new IOException("Some MP3 player error occured", e);
                lock.notifyAll();
            }
            onDone(startException);
            return;
        }
        // Reached after the last pass without an error.
        onDone(null);
    }

    private void onDone(IOException e)
    {
        if(OnDone != null)
            OnDone.accept(e);
        else if(e != null)
            e.printStackTrace();
    }

    public void setVolume(float volume)
    {
        synchronized (lock)
        {
            _volume = volume;
            if (decoder != null)
            {
                decoder.setVolume(volume);
                // Volume <= 0 pauses rather than muting: setVolume(0) pauses, and a later
                // setVolume(0.5) resumes.
                decoder.setPaused(volume <= 0);
            }
        }
    }

    public void setBalance(float balance)
    {
        synchronized (lock)
        {
            _balance = balance;
            if (decoder != null)
            {
                decoder.setBalance(balance);
            }
        }
    }

    public void setVolumeAndBalance(float volume, float balance)
    {
        synchronized (lock)
        {
            _volume = volume;
            _balance = balance;
            if (decoder != null)
            {
                decoder.setVolume(volume);
                decoder.setBalance(balance);
                decoder.setPaused(volume <= 0);
            }
        }
    }

    public float getVolume()
    {
        synchronized (lock)
        {
            return _volume;
        }
    }

    public float getBalance()
    {
        synchronized (lock)
        {
            return _balance;
        }
    }

    /** Convenience function that starts playing an mp3 and waits until the playing has started */
    public static void playMP3(IDataSource dataSource, float volume) throws IOException
    {
        // With volume <= 0 nothing is created or played. The player is not kept; it runs to the
        // end on its daemon thread.
        if(volume > 0)
        {
            MP3Player player = new MP3Player(dataSource, false);
            player.setVolume(volume);
            player.start();
        }
    }

    /** Convenience function to play an mp3 to its end. Returned task will be alive until it is done playing. */
    public static Task<IOException> playMP3Async(IDataSource dataSource, boolean loop, float volume)
    {
        // The dispatcher of the calling thread receives OnDone, and its keep-alive token is held
        // until playback ends.
        Dispatcher dispatcher = Dispatcher.getForCurrentThread();
        IDisposable keepAliveToken = dispatcher.createKeepAliveToken();
        MP3Player player = new MP3Player(dataSource, loop);
        player.setVolume(volume);
        // The task source is given player::stop.
        TaskSource<IOException> taskSource = new TaskSource<>(player::stop);
        player.OnDone = (x) -> dispatcher.dispatch(() -> {
            // The result is set only while the task is still running, but the keep-alive token is
            // disposed either way.
            if (taskSource.getTask().isRunning())
                taskSource.setResult(x);
            keepAliveToken.dispose();
        });
        try {
            // A start failure also reaches the task, because run passes the same exception to
            // onDone.
            player.start();
        }
        catch (IOException e)
        {
            // the error is already passed to the task through OnDone
        }
        return taskSource.getTask();
    }
}
