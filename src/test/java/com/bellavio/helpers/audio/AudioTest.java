/*
 * Plays WAV resources through AudioPlayer.Playlist and SmallLoop and finds the Clip each one opens
 * by comparing the source lines of every mixer before and after. The dispatcher's delay override
 * queues callbacks instead of timing them. runDelayed then fires all pending delays on the
 * dispatcher on demand, so the tests can step through clip-end and stop timers one by one.
 */
package com.bellavio.helpers.audio;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.async.dispatcher.LockingDispatcher;
import com.bellavio.helpers.datasource.Resource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Plays on the sound-device stand-in; the build sets ALSA_CONFIG_PATH. */
class AudioTest {

	/** Delays wait here until the test runs them. */
	private final List<Runnable> delayed = new ArrayList<>();
	/**
	 * The requested time is ignored; the returned Disposable removes the callback, so a cancelled
	 * delay is skipped by runDelayed.
	 */
	private final LockingDispatcher dispatcher = new LockingDispatcher(new Object()) {
		@Override
		public Disposable delay(double timeInSeconds, Runnable onDone) {
			delayed.add(onDone);
			return () -> delayed.remove(onDone);
		}
	};

	@AfterEach
	void stop() {
		dispatcher.dispose();
	}

	private void runDelayed() {
		dispatcher.dispatch(() -> {
			// The list is copied and cleared before running, so callbacks that schedule new delays
			// add them for the next runDelayed call and do not change the list being iterated.
			List<Runnable> due = new ArrayList<>(delayed);
			delayed.clear();
			due.forEach(Runnable::run);
		});
	}

	/** The one line opened on the sound device since the given ones. */
	private static Line opened(Set<Line> before) {
		Set<Line> added = openLines();
		added.removeAll(before);
		// Exactly one new line is required; zero or several would leave the clip unidentified.
		assertEquals(1, added.size());
		return added.iterator().next();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 500 times, 10 ms apart, which is about five seconds, before the final
		// assertion.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	private static Set<Line> openLines() {
		Set<Line> lines = new HashSet<>();
		for (Mixer.Info info : AudioSystem.getMixerInfo())
			lines.addAll(List.of(AudioSystem.getMixer(info).getSourceLines()));
		return lines;
	}

	@Test
	void playlistWithoutRepeatPlaysEveryClipAndRestartPlaysAgain() throws Exception {
		byte[] wav = new Resource("/res/sfx/shoot2.wav").load();
		AudioPlayer.Playlist playlist = new AudioPlayer.Playlist();
		Set<Line> lines = openLines();
		playlist.addClip(new AudioPlayer.Clips(wav, 0, false));
		Clip first = (Clip) opened(lines);
		lines = openLines();
		playlist.addClip(new AudioPlayer.Clips(wav, 0, false));
		Clip second = (Clip) opened(lines);

		dispatcher.dispatch(playlist::play);
		await(() -> first.getFramePosition() > 0);
		// Fires the queued delay after the first clip starts; the second clip is then expected to
		// play, and the next runDelayed to leave the first clip rewound to frame 0.
		runDelayed();
		await(() -> second.getFramePosition() > 0);
		runDelayed();
		assertEquals(0, first.getFramePosition());
		// as long as a clip plays: the sound device may miss a start right after a stop
		Thread.sleep(200);
		// restart is expected to start again from the first clip.
		dispatcher.dispatch(playlist::restart);
		await(() -> first.getFramePosition() > 0);
		dispatcher.dispatch(playlist::stop);
	}

	@Test
	void playingAgainWhileStillPlayingCancelsTheSilentStop() throws Exception {
		Set<Line> lines = openLines();
		SmallLoop loop = SmallLoop.load(new Resource("/res/sfx/schlauch/wasserschlauch_loop.wav"));
		Clip clip = (Clip) opened(lines);
		dispatcher.dispatch(() -> loop.setPlaying(true, 1, 0));
		await(clip::isRunning);
		// Stop and play run in one dispatched action, so the delay queued by the stop is still
		// pending when play is called. The clip still running after runDelayed shows that this
		// delay was cancelled.
		dispatcher.dispatch(() -> {
			loop.setPlaying(false, 1, 0);
			loop.setPlaying(true, 1, 0);
		});
		runDelayed();
		assertTrue(clip.isRunning());
		loop.dispose();
	}
}
