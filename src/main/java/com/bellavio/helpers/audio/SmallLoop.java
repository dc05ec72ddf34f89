/*
 * Loops one in-memory clip without end and keeps its volume, balance and mute controls matching
 * the stored fields each time they change. setPlaying(false) mutes the loop and, unless
 * StopImmediately is set, stops it only after 20 silent seconds, so turning it back on within that
 * time resumes the running loop. Listeners run whenever the clip reports STOP. dispose cancels any
 * pending stop and closes the clip.
 */
package com.bellavio.helpers.audio;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.DisposableWrapper;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.datasource.DataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class SmallLoop implements Disposable {
	/** How long the loop keeps playing muted before it is stopped */
	private static final double KEEP_PLAYING_SILENTLY_SECONDS = 20;

	/** When true, stopping the loop stops the clip at once instead of keeping it playing silently. */
	public boolean StopImmediately;

	private Clip clip;
	/**
	 * Run, under the lock, each time the clip reports a STOP event.
	 */
	private List<Runnable> closeListeners = new ArrayList<>();
	private final Object lock = new Object();
	private float balance = 0, volume = 1;
	/**
	 * playing records what start and stop asked for, apart from muted.
	 */
	private boolean muted = false, playing;

	/**
	 * Object holds the cancel action of the pending silent stop and is null when none is pending.
	 */
	private final DisposableWrapper playingKeepAlive = new DisposableWrapper();

	public static SmallLoop load(DataSource source) throws IOException {
		try {
			var c = AudioSystem.getClip();
			// The whole source is loaded into memory first; decoding and line errors are wrapped
			// in IOException.
			c.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(source.load())));
			return new SmallLoop(c);
		} catch (LineUnavailableException | UnsupportedAudioFileException | IllegalArgumentException ex) {
			throw new IOException(ex);
		}
	}

	private SmallLoop(Clip clip) {
		this.clip = clip;

		clip.addLineListener(new LineListener() {
			@Override
			public void update(LineEvent event) {
				if (event.getType() == LineEvent.Type.STOP) {
					synchronized (lock) {
						for (var r : closeListeners) {
							r.run();
						}
					}
				}
			}
		});

		setClipStuff();
	}

	public void addListener(Runnable r) {
		synchronized (lock) {
			closeListeners.add(r);
		}
	}

	public void setVolume(float volume) {
		synchronized (lock) {
			this.volume = volume;
			setClipStuff();
		}
	}

	public void setMuted(boolean muted) {
		synchronized (lock) {
			this.muted = muted;
			setClipStuff();
		}
	}

	public void setBalance(float value) {
		// Balance only applies to clips that aren't mono
		synchronized (lock) {
			this.balance = Misc.clamp(value, -1, 1);
			setClipStuff();
		}
	}

	public void setPlaying(boolean play, float volume, float balance) {
		synchronized (lock) {
			this.volume = volume;
			this.balance = Misc.clamp(balance, -1, 1);
			muted = !play;
			setClipStuff();

			if (play) {
				// A pending silent stop is cancelled even while the loop still plays.
				playingKeepAlive.dispose();
				if (!playing) {
					start();
				}
			} else if (StopImmediately) {
				stop();
			} else {
				// Only one timer runs: a second false call while a stop is pending does not
				// restart the 20 seconds.
				if (playing && playingKeepAlive.Object == null) {
					VTask task = VTask.delay(KEEP_PLAYING_SILENTLY_SECONDS);
					playingKeepAlive.Object = task::cancel;

					// setPlaying(false) at 0 s and setPlaying(true) at 5 s cancel this task; with
					// no such call, the loop stops at 20 s if it is still playing.
					task.await(() -> {
						playingKeepAlive.Object = null;
						if (playing) {
							stop();
						}
					});
				}
			}
		}
	}

	private void setClipStuff() {
		// may be called in ctor
		if (clip != null) {
			SimpleSound.setVolumeAndBalance(clip, volume, balance);

			if (clip.isControlSupported(BooleanControl.Type.MUTE)) {
				var c = (BooleanControl) clip.getControl(BooleanControl.Type.MUTE);
				// Mute is set first and then cleared only when the loop is unmuted, so the control
				// always ends equal to muted.
				c.setValue(true);
				if (!muted) {
					c.setValue(false);
				}
			}
		}
	}

	public void start() {
		synchronized (lock) {
			if (playing)
				return;

			playing = true;
			// After dispose the clip is null, so start and stop only update the flag.
			if (clip != null) {
				clip.loop(Clip.LOOP_CONTINUOUSLY);
			}
		}
	}

	public void stop() {
		synchronized (lock) {
			if (!playing)
				return;

			playing = false;
			if (clip != null) {
				clip.stop();
			}
		}
	}

	@Override
	public void dispose() {
		synchronized (lock) {
			playingKeepAlive.dispose();
			if (clip != null) {
				clip.stop();
				clip.flush();
				clip.close();
				clip = null;
			}
		}
	}

}
