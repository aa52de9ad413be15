package org.renvaren.app.android.scripture.fragments;

import android.support.v4.app.Fragment;

import org.renvaren.app.lib.scripture.model.ReferenceItem;

/**
 * Search results; SearchFragment lists them and fires the Listener.
 */
public class SearchResultsFragment extends Fragment
{
	public interface Listener
	{
		void onSearchResultSelected(ReferenceItem result);

		void onSearchOpened();

		void onSearchAvailable();

		void onSearchClosed();
	}
}
