/*
 * Stand-in for the outside MP3 decoder that org.welledex.MP3Player and
 * com.bellavio.helpers.audio.mp3.MP3Player call. It cannot be had, so this replacement decodes
 * with JLayer (javazoom:jlayer from Maven Central) and plays the samples on a line of the given
 * mixer, applying volume, balance and pause itself.
 */
package org.welledex;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/** Plays one MP3 stream. */
public class Decoder {
	private final Object lock = new Object();
	private volatile boolean stopped;
	private boolean paused;
	private volatile float volume = 1, balance = 0;

	/**
	 * Decodes and plays the stream on a line of the mixer (the default mixer when null). Returns
	 * when the stream has ended or {@link #stop()} was called.
	 */
	public void play(InputStream in, Mixer mixer) throws IOException {
		Bitstream bitstream = new Bitstream(in);
		javazoom.jl.decoder.Decoder decoder = new javazoom.jl.decoder.Decoder();
		SourceDataLine line = null;
		try {
			while (!stopped) {
				Header header = bitstream.readFrame();
				if (header == null) break;
				SampleBuffer samples = (SampleBuffer) decoder.decodeFrame(header, bitstream);
				if (line == null) line = openLine(mixer, decoder.getOutputFrequency(), decoder.getOutputChannels());
				byte[] bytes = toBytes(samples.getBuffer(), samples.getBufferLength(), decoder.getOutputChannels());
				waitWhilePaused();
				if (stopped) break;
				line.write(bytes, 0, bytes.length);
				bitstream.closeFrame();
			}
			if (line != null && !stopped) line.drain();
		} catch (JavaLayerException | LineUnavailableException e) {
			throw new IOException("Cannot play MP3", e);
		} finally {
			if (line != null) line.close();
			try { bitstream.close(); } catch (JavaLayerException e) { /* the stream is closed by its owner */ }
		}
	}

	private static SourceDataLine openLine(Mixer mixer, int rate, int channels) throws LineUnavailableException {
		AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
		SourceDataLine line = mixer == null
				? AudioSystem.getSourceDataLine(format)
				: (SourceDataLine) mixer.getLine(new DataLine.Info(SourceDataLine.class, format));
		line.open(format);
		line.start();
		return line;
	}

	/** 16-bit little-endian samples, scaled by the volume and, for stereo, the balance. */
	private byte[] toBytes(short[] samples, int length, int channels) {
		float left = volume * Math.min(1, 1 - balance), right = volume * Math.min(1, 1 + balance);
		byte[] bytes = new byte[length * 2];
		for (int i = 0; i < length; i++) {
			float gain = channels == 2 ? (i % 2 == 0 ? left : right) : volume;
			int value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(samples[i] * gain)));
			bytes[2 * i] = (byte) value;
			bytes[2 * i + 1] = (byte) (value >> 8);
		}
		return bytes;
	}

	private void waitWhilePaused() throws IOException {
		synchronized (lock) {
			while (paused && !stopped) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException("Interrupted while paused", e);
				}
			}
		}
	}

	/** Ends playing; {@link #play(InputStream, Mixer)} returns. */
	public void stop() {
		synchronized (lock) {
			stopped = true;
			lock.notifyAll();
		}
	}

	/** 0 is silent, 1 the stream's own loudness. */
	public void setVolume(float volume) {
		this.volume = Math.max(0, volume);
	}

	/** -1 is left only, 0 both sides, 1 right only. */
	public void setBalance(float balance) {
		this.balance = Math.max(-1, Math.min(1, balance));
	}

	public void setPaused(boolean paused) {
		synchronized (lock) {
			this.paused = paused;
			lock.notifyAll();
		}
	}

	/** Pauses a playing stream, or resumes a paused one. */
	public void pause() {
		synchronized (lock) {
			setPaused(!paused);
		}
	}
}
