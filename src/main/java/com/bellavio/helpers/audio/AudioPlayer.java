/*
 * Loads sound data into memory and plays it through Java Sound clips. Clips decodes one buffer
 * into a fixed ring of identical clips, so repeated plays can overlap, plus an optional separate
 * clip for looping. Playlist plays clips built from Clips buffers one after another, in insertion
 * or shuffled order, and schedules each switch with a delayed task set to the current clip's
 * length. load reads a DataSource fully into a byte array and wraps it in Clips; soundDir is only
 * used as a prefix in the log messages.
 */
package com.bellavio.helpers.audio;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.datasource.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.Clip;

@Deprecated
public final class AudioPlayer {
	@Deprecated
	public static class Playlist {
		public enum Order {
			DEFAULT, RANDOM
		}

		/**
		 * clips holds every clip ever added; playlist is the queue for the current pass, and its
		 * head is the clip that is playing.
		 */
		private final List<Clip> clips = new ArrayList<>();
		private final List<Clip> playlist = new ArrayList<>();

		private VTask switchTask;
		private Order order = Order.DEFAULT;
		/**
		 * Set once the first pass has been filled; from then on, next checks repeat and running
		 * before it advances.
		 */
		private boolean played;

		private boolean repeat;
		private boolean running;
		private final Object lockList = new Object();
		private final Object lockType = new Object();

		public void setOrder(Order order) {
			synchronized (lockType) {
				this.order = order;
			}
		}

		public void setRepeat(boolean repeat) {
			this.repeat = repeat;
		}

		/**
		 * Each call decodes the buffer into a new Clip; if decoding fails, the error is printed
		 * and nothing is added.
		 */
		public void addClip(Clips newclip) {
			if (newclip == null)
				return;
			synchronized (lockList) {
				try {
					Clip clip = SimpleSound.createClip(newclip.getBuffer());
					clips.add(clip);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		public void play() {
			if (running)
				return;

			running = true;
			next();
		}

		/**
		 * Clearing the queue and played lets next start a fresh pass even when repeat is off and
		 * the last pass has ended.
		 */
		public void restart() {
			synchronized (lockList) {
				stop();
				playlist.clear();
				played = false;
				play();
			}
		}

		public void stop() {
			if (!running)
				return;

			running = false;
			stopClip();
		}

		public void stopClip() {
			synchronized (lockList) {
				if (!playlist.isEmpty())
					playlist.get(0).stop();
			}
		}

		public void next() {
			// stop current clip and remove from list
			synchronized (lockList) {
				// Without repeat, the pass ends after its last clip.
				if (played) {
					// With clips A, B and C and no repeat, the passes play A, then B, then C; when
					// C ends, one clip is left, so the call returns and C stays at the head where
					// stopClip can still reach it.
					if (!repeat && playlist.size() <= 1) {
						return;
					}
					// A switch that fires after stop must not advance the queue.
					if (!running) {
						return;
					}
				}

				if (!playlist.isEmpty()) {
					playlist.get(0).stop();
					// Rewinding before removal lets a later pass reuse this Clip from its start.
					playlist.get(0).setFramePosition(0);
					playlist.remove(0);
				}

				// if list is empty, fill it with all available clips
				if (playlist.isEmpty()) {
					if (!clips.isEmpty()) {
						// set playing state
						played = true;

						// fill list with all clips
						int clipCount = clips.size();
						for (int i = 0; i < clipCount; i++) {
							playlist.add(clips.get(i));
						}

						// randomize list if needed
						synchronized (lockType) {
							if (order == Order.RANDOM) {
								Collections.shuffle(playlist);
							}
						}
					} else {
						// With nothing to play, running is cleared so a later play call can start
						// again after addClip.
						running = false;
					}
				}

				// play a clip
				if (!playlist.isEmpty()) {
					Clip clip = playlist.get(0);
					clip.start();

					// Only one timer may drive the queue, for example when next is called by hand
					// while a switch is pending.
					if (switchTask != null)
						switchTask.cancel();

					// The clip length is in microseconds, so a 2,500,000 µs clip gives a 2.5 s
					// delay.
					switchTask = VTask.delay(clip.getMicrosecondLength() / 1000000D);
					switchTask.await(() -> {
						switchTask = null;

						if (running) {
							next();
						}
					});
				}
			}
		}
	}

	private static String soundDir = "/";

	private AudioPlayer() {
		// private
	}

	/**
	 * play starts the clip at current and then advances it, so with count 3, calls use slots 0, 1,
	 * 2, 0 and up to three plays can overlap.
	 */
	public static class Clips {
		public Clip[] clips;
		public Clip loopClip;
		private byte[] buffer;

		private int current, count;

		public Clips(byte[] buffer, int count, boolean loopChannel) throws IOException {
			// With a null buffer, clips stays null and play returns without sound.
			if (buffer == null) {
				return;
			}

			this.buffer = buffer;
			clips = new Clip[count];
			this.count = count;

			for (int i = 0; i < count; i++) {
				clips[i] = SimpleSound.createClip(buffer);
			}

			if (loopChannel) {
				loopClip = SimpleSound.createClip(buffer);
			}
		}

		public byte[] getBuffer() {
			return buffer;
		}

		private void playCurrent() {
			if (clips == null) {
				return;
			}

			// Locking the clip keeps two concurrent play calls from interleaving stop, rewind and
			// start on the same clip.
			synchronized (clips[current]) {
				clips[current].stop();

				if (clips[current].isRunning()) {
					Log.print("Clip still running?!", Log.LOG_ERROR);
				}

				clips[current].setFramePosition(0);
				clips[current].start();
			}
		}

		private void toNext() {
			current++;
			if (current >= count) {
				current = 0;
			}
		}

		public boolean isLooping() {
			if (loopClip != null) {
				return loopClip.isActive();
			}
			return false;
		}

		public void stopLoop() {
			if (loopClip != null) {
				loopClip.stop();
				loopClip.setFramePosition(0);
			}
		}

		public void play() {
			playCurrent();
			toNext();
		}

		public void playLoop() {
			playLoop(Clip.LOOP_CONTINUOUSLY);
		}

		/**
		 * times goes straight to Clip.loop; Clip.LOOP_CONTINUOUSLY repeats until stopLoop.
		 */
		public void playLoop(int times) {
			if (loopClip != null) {
				loopClip.loop(times);
			}
		}

		public void stop() {
			// After play, current has already moved on, so this stops the slot that plays next,
			// not the one started last.
			clips[current].stop();
		}

	}

	public static void init() {
		return;
	}

	public static void setSoundDir(String dir) {
		soundDir = dir;
	}

	/** Returns possibly null! */
	public static Clips load(DataSource source, int count, boolean loopChannel) {
		// The stream is copied in 1 KB chunks until read returns -1, and clip creation happens
		// only after the whole file is in memory.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (DataInputStream dis = new DataInputStream(source.openBufferedStream())) {
			byte[] buffer = new byte[1024];
			int read = 0;

			while ((read = dis.read(buffer)) >= 0) {
				baos.write(buffer, 0, read);
			}

			byte[] data = baos.toByteArray();

			System.out.println("Sound '" + soundDir + source + "' succesfully loaded.");
			return new Clips(data, count, loopChannel);

		} catch (IOException e) {
			// Read and decode failures both end here and make the method return null.
			System.out.println("Sound '" + soundDir + source + "' could not be loaded.");
		}
		return null;
	}

}
