package com.bellavio.helpers.audio;

/**
 * Something that plays sound.
 */
public interface IAudioSource {
	/** Starts playing at the volume, 0 to 1. */
	void play(float volume);
}
