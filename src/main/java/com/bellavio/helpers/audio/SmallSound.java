/*
 * Keeps the encoded bytes of a sound and, on each play, starts a daemon thread that decodes a
 * fresh Clip, applies volume and balance, and starts it. When a clip reports STOP, it is closed
 * and the listeners run. The shared lock makes decoding one play at a time and guards the listener
 * list. dispose only sets the flag that isDestroyed reports.
 */
package com.bellavio.helpers.audio;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.datasource.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public final class SmallSound implements Disposable {
	private List<Runnable> closeListeners = new ArrayList<>();
	private final Object lock = new Object();

	private byte[] data;
	private boolean destroyed = false;

	public static SmallSound load(DataSource source) throws IOException {
		return new SmallSound(source.load());
	}

	private SmallSound(byte[] data) {
		this.data = data;
	}
	
	public void addListener(Runnable r) {
		synchronized (lock) {
			closeListeners.add(r);
		}
	}

	public boolean isDestroyed() {
		synchronized (lock) {
			return destroyed;
		}
	}

	@Override
	public void dispose() {
		synchronized (lock) {
			destroyed = true;
		}
	}

	public void play() {
		play(1F, 0F);
	}

	public void play(float volume, float balance) {
		// A negative volume becomes 0, and a volume of 0 starts no thread.
		if (volume < 0) {
			volume = 0;
		}

		if (balance < -1F) {
			balance = -1F;
		} else if (balance > 1F) {
			balance = 1F;
		}

		if (volume > 0) {
			new PlayerThread(volume, balance);
		}
	}

	private class PlayerThread extends Thread {
		private float volume;
		private float balance;

		PlayerThread(float volume, float balance) {
			this.volume = volume;
			this.balance = balance;

			setName("PlayerThread");
			setDaemon(true);
			// The thread starts itself, so creating it is enough to play.
			start();
		}

		@Override
		public void run() {
			// Holding the lock while decoding and starting makes concurrent plays decode one at a
			// time; addListener waits meanwhile.
			synchronized (SmallSound.this.lock) {
				try {
					Clip clip = SimpleSound.createClip(SmallSound.this.data);

					clip.addLineListener(new LineListener() {
						@Override
						public void update(LineEvent event) {
							if (event.getType() == LineEvent.Type.STOP) {
								clip.close();
								synchronized (SmallSound.this.lock) {
									for (int i = 0; i < closeListeners.size(); i++) {
										closeListeners.get(i).run();
									}
								}
							}
						}
					});

					// At the default volume 1 and balance 0, the controls are left untouched.
					if (volume != 1 || balance != 0) {
						SimpleSound.setVolumeAndBalance(clip, volume, balance);
					}

					clip.start();

				} catch (IOException ex) {
					// On a decode failure nothing plays, and no listener runs.
					ex.printStackTrace();
				}
			}
		}
	}
}
