/*
 * Lists the songs of one book of the current collection, each as number and title. The chosen
 * song's number is passed to the host activity as a ChapterLink. The book id travels in the
 * fragment arguments, so it is still there after the fragment is recreated.
 */
package org.renvaren.app.android.scripture.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.renvaren.app.android.scripture.ScriptureApp;
import org.renvaren.app.lib.scripture.model.ChapterLink;
import org.renvaren.app.lib.scripture.model.Song;
import org.renvaren.app.lib.scripture.model.SongList;

public class SongListFragment extends Fragment
{
	/**
	 * Use this instead of the constructor: onCreateView reads the "book" argument and needs it
	 * present.
	 */
	public static SongListFragment newInstance(String bookId)
	{
		SongListFragment fragment = new SongListFragment();
		Bundle args = new Bundle();
		args.putString("book", bookId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final SongList songs = ((ScriptureApp) getActivity().getApplication()).getBibleLibrary().getCurrentCollection()
				.getBook(getArguments().getString("book")).getSongList();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		// Rows are added in song-list order, so a row position is also the song's index in songs.
		for (Song song : songs)
		{
			adapter.add(song.getNumber() + "  " + song.getTitle());
		}
		ListView list = new ListView(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			// The host activity must implement SongFragment.Listener; only the song's number goes
			// into the link.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				((SongFragment.Listener) getActivity()).onBookRequested(new ChapterLink(songs.get(position).getNumber()));
			}
		});
		return list;
	}
}
