/*
 * The host activity implements this to receive a ChapterLink built from the chosen song's number.
 */
package org.renvaren.app.android.scripture.fragments;

import org.renvaren.app.lib.scripture.model.ChapterLink;

/**
 * Holds the Listener that SongListFragment fires when a song is chosen.
 */
public class SongFragment
{
	public interface Listener
	{
		void onBookRequested(ChapterLink link);
	}
}
