/*
 * Decodes a DataSource into a pool of count clips and plays them in round-robin order, setting
 * loudness through the master gain in decibels and panning through the balance control. playOnce
 * loads a one-clip sound and destroys it when that clip stops. A restart guard ignores a play call
 * on a clip that is still active and has not yet reached a set position. ReplayFix chooses how a
 * clip that is still running gets restarted. One lock guards the pool, the position and the
 * pending restarts.
 */
package com.bellavio.helpers.audio;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.datasource.DataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class SimpleSound {
	/**
	 * Set by load; 0 turns the restart guard off.
	 */
	private long microseconds_restartAllowedAt;

	private static class ClipWrapper {
		public final Clip Clip;
		/**
		 * Holds a pending dispatcher restart, so further plays of this clip do not queue another
		 * one and destroy can cancel it.
		 */
		public Disposable Waiter;

		ClipWrapper(Clip clip) {
			this.Clip = clip;
		}
	}

	public static void playOnce(DataSource source) throws IOException {
		playOnce(source, 1);
	}

	public static void playOnce(DataSource source, float volume) throws IOException {
		playOnce(source, volume, 0);
	}

	public static void playOnce(DataSource source, float volume, float balance) throws IOException {
		// A volume of zero or less does not even load the data; balance is clamped later in
		// setVolumeAndBalance.
		if (volume > 0) {
			load(source, 1).play(volume, balance, true);
		}
	}

	public static SimpleSound load(DataSource source, int count) throws IOException {
		return load(source, count, 0);
	}

	public static SimpleSound load(DataSource source, int count, double restartAllowedAtSeconds) throws IOException {
		var sound = new SimpleSound(count);
		// For example, 0.25 s becomes 250,000 µs.
		sound.microseconds_restartAllowedAt = (long) (restartAllowedAtSeconds * 1000000);

		byte[] data = source.load();

		try {
			for (int i = 0; i < count; i++) {
				sound._clips[i] = new ClipWrapper(createClip(data));
			}

			return sound;
		} catch (IOException ex) {
			// Slots filled before the failure hold open clips, which destroy closes; slots still
			// null are skipped there.
			sound.destroy();
			throw ex;
		}
	}

	/**
	 * Builds an input stream over the bytes, asks AudioSystem for a Clip line matching the
	 * stream's format and opens it. If open fails, the line is closed before the exception is
	 * rethrown. An unavailable line, an unsupported format or an illegal argument becomes an
	 * IOException with the cause attached.
	 */
	public static Clip createClip(byte[] source) throws IOException {
		try {
			AudioInputStream inputStream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(source));
			AudioFormat format = inputStream.getFormat();
			DataLine.Info info = new DataLine.Info(Clip.class, format);

			Clip clip = (Clip) AudioSystem.getLine(info);

			try {
				clip.open(inputStream);
				return clip;

			} catch (Exception ex) {
				Misc.forceClose(clip);
				throw ex;
			}

		} catch (LineUnavailableException | UnsupportedAudioFileException | IllegalArgumentException ex) {
			throw new IOException("Invalid data", ex);
		}
	}

	private SimpleSound(int count) {
		_clips = new ClipWrapper[count];
	}

	public enum ReplayFix {
		Off,
		/**
		 * Restarts the clip through a dispatcher delay, ignores attempts to play a
		 * clip whose restart is still pending
		 */
		DispatcherDelay,
		/** Blocks current thread */
		ThreadSleep
	}

	private ClipWrapper[] _clips;
	private int pos;
	private final Object lock = new Object();
	private ReplayFix _replayFix = ReplayFix.DispatcherDelay;

	public void setReplayFix(ReplayFix value) {
		_replayFix = Misc.notNull(value);
	}

	public ReplayFix getReplayFix() {
		return _replayFix;
	}

	public void play() {
		play(1, 0);
	}

	public void play(float volume) {
		play(volume, 0);
	}

	public void play(float volume, float balance) {
		synchronized (lock) {
			if (balance < -1) {
				balance = -1;
			} else if (balance > 1) {
				balance = 1;
			}

			// A destroyed sound has a null _clips, so calls after destroy do nothing.
			if (volume > 0 && _clips != null && _clips.length > 0) {
				play(volume, balance, false);
			}
		}
	}

	private void play(float volume, float balance, boolean once) {
		synchronized (lock) {
			ClipWrapper myClipWrapper = _clips[pos];
			Clip myClip = myClipWrapper.Clip;
			// pos advances even when the guard below skips the clip, so the next call tries the
			// following slot.
			pos++;
			if (pos == _clips.length) {
				pos = 0;
			}

			if (microseconds_restartAllowedAt > 0 && myClip.isActive()) {
				// With 100,000 µs allowed, a clip at 40,000 µs ignores the call, and a clip at
				// 150,000 µs is restarted.
				if (myClip.getMicrosecondPosition() < microseconds_restartAllowedAt) {
					return;
				}
			}

			// Read before stop, because stop changes the running state.
			boolean wasPlaying = myClip.isRunning();
			myClip.stop();
			// Flushing drops buffered data so the restart does not play the tail of the previous
			// run.
			myClip.flush();
			myClip.setFramePosition(0);
			setVolumeAndBalance(myClip, volume, balance);

			if (once) {
				// The listener removes itself and then destroys the whole sound, closing every
				// clip after the first STOP.
				myClip.addLineListener(new LineListener() {
					@Override
					public void update(LineEvent event) {
						if (event.getType() == LineEvent.Type.STOP) {
							myClip.removeLineListener(this);
							destroy();
						}
					}
				});
			}

			// The fix applies only to a clip that was running. ThreadSleep blocks for
			// Misc.sleep(1) and then starts normally; DispatcherDelay queues the start on the
			// current thread's dispatcher and returns, so a second play while a start is pending
			// only rewinds the clip; Off starts at once.
			if (wasPlaying) {
				if (_replayFix == ReplayFix.ThreadSleep) {
					Misc.sleep(1);
				} else if (_replayFix == ReplayFix.DispatcherDelay) {
					if (myClipWrapper.Waiter == null) {
						myClipWrapper.Waiter = Dispatcher.getForCurrentThread().delay(0, () -> {
							myClipWrapper.Waiter = null;
							myClip.start();
						});
					}
					return;
				}
			}

			myClip.start();
		}
	}

	/**
	 * Can be called more than once: after the first call, _clips is null and the method returns.
	 */
	public void destroy() {
		synchronized (lock) {
			if (_clips == null)
				return;

			ClipWrapper _wrapper;
			Clip _clip;
			for (int i = 0; i < _clips.length; i++) {
				_wrapper = _clips[i];
				// slots stay empty when loading failed part way
				if (_wrapper == null)
					continue;
				_clip = _wrapper.Clip;

				if (_wrapper.Waiter != null) {
					_wrapper.Waiter.dispose();
					_wrapper.Waiter = null;
				}
				if (_clip != null) {
					_clip.stop();
					_clip.flush();
					_clip.close();
				}
				_clips[i] = null;
			}

			_clips = null;
		}
	}

	/**
	 * ln(v) times 20/ln 10 equals 20·log10(v), so volume 0.5 gives about -6.02 dB and volume 2
	 * about +6.02 dB.
	 */
	public static final double LogVolMul = 20 / Math.log(10);

	public static double volumeToDb(double vol) {
		return Math.log(vol) * LogVolMul;
	}

	/**
	 * Clamps valid values to avoid exceptions
	 */
	public static float volumeToDbCapped(double vol) {
		// Volume 0 gives negative infinity in volumeToDb, and the upper bound of 6.0206 dB is an
		// amplitude factor of 2.
		return Misc.clamp((float) volumeToDb(vol), -80, 6.0206f);
	}

	public static void setVolume(Line line, float volume) {
		// Lines without a master gain control keep their current level.
		if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
			var c = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
			c.setValue(volumeToDbCapped(volume));
		}
	}

	public static void setVolumeAndBalance(Clip line, float volume, float balance) {
		setVolume(line, volume);

		// Mono lines skip balance entirely.
		if (line.getFormat().getChannels() != 1) {
			if (line.isControlSupported(FloatControl.Type.BALANCE)) {
				var c = (FloatControl) line.getControl(FloatControl.Type.BALANCE);
				c.setValue(Misc.clamp(balance, -1, 1));
			}
		}
	}
}
