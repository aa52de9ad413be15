/*
 * Only a container for the callbacks. The host activity implements them, and SearchFragment calls
 * them from its lifecycle and on taps.
 */
package org.renvaren.app.android.scripture.fragments;

import org.renvaren.app.lib.scripture.model.ReferenceItem;

/**
 * Holds the Listener of the search results, which SearchFragment lists and fires.
 */
public class SearchResultsFragment
{
	public interface Listener
	{
		void onSearchResultSelected(ReferenceItem result);

		void onSearchOpened();

		void onSearchAvailable();

		void onSearchClosed();
	}
}
