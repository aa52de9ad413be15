package org.renvaren.app.android.scripture.fragments;

import android.support.v4.app.Fragment;

import org.renvaren.app.lib.scripture.model.ChapterLink;

/**
 * Song screens; SongListFragment fires the Listener when a song is chosen.
 */
public class SongFragment extends Fragment
{
	public interface Listener
	{
		void onBookRequested(ChapterLink link);
	}
}
