/*
 * Lists the session's reading history as one text row per entry and reports a tap by its list
 * position to the hosting activity, which must implement Listener. Positions match the history
 * because refresh rebuilds the adapter from that list in its own iteration order. Each row's text
 * comes from label, which also serves the other list screens of the package.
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
import org.renvaren.app.lib.scripture.history.HistoryItem;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.Reference;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

public class HistoryFragment extends Fragment
{
	public interface Listener
	{
		void onHistoryItemSelected(int position);
	}

	private ArrayAdapter<String> adapter;

	public static HistoryFragment newInstance()
	{
		return new HistoryFragment();
	}

	// "Book 3:16" for a reference, shared by the list screens of this package.
	static String label(ScriptureLibrary library, Reference ref)
	{
		BookCollection collection = library.getBookCollection(ref.getCollectionId());
		// A collection or book the library cannot find falls back to the raw book id, so chapter 3
		// verse 16 of an unknown book still gives that id followed by " 3:16".
		Book book = (collection != null) ? collection.getBook(ref.getBookId()) : null;
		// Verse "0" (a chapter opened without a verse) is no verse.
		return ((book != null) ? book.getName() : ref.getBookId()) + " " + ref.getChapterNumber()
				+ (ref.getVerseNumber() > 0 ? ":" + ref.getVerseString() : "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView list = new ListView(getActivity());
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				((Listener) getActivity()).onHistoryItemSelected(position);
			}
		});
		refresh();
		return list;
	}

	public void refresh()
	{
		ScriptureApp app = (ScriptureApp) getActivity().getApplication();
		// Cleared first so a repeated refresh replaces the rows instead of duplicating them; it
		// needs the adapter that onCreateView sets.
		adapter.clear();
		for (HistoryItem item : app.getScriptureSession().getHistory())
		{
			adapter.add(label(app.getBibleLibrary(), item.getReference()));
		}
	}
}
