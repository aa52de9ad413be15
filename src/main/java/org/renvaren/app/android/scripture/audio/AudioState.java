/*
 * The three states of the audio bar that AudioController keeps: off, paused and playing.
 */
package org.renvaren.app.android.scripture.audio;

public enum AudioState
{
	OFF, PAUSED, PLAYING
}
