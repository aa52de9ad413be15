/*
 * Base class for a library: it holds the configuration and every book collection, and finds a
 * collection by its id or by a book it contains. Both fields are protected, and ScriptureLibrary
 * replaces config and refills the list on reset.
 */
package org.renvaren.app.lib.scripture.model;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.AppInfo;
import org.renvaren.app.lib.scripture.config.LibraryConfig;

public abstract class Library extends AppInfo
{
	protected LibraryConfig config = new LibraryConfig();
	protected final List<BookCollection> bookCollections = new ArrayList<BookCollection>();
	private boolean loaded;

	// True once start-up has loaded the first books.
	public boolean isLoaded()
	{
		return loaded;
	}

	public void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}

	public LibraryConfig getConfig()
	{
		return config;
	}

	// Every collection of the configuration.
	public List<BookCollection> getBookCollections()
	{
		return bookCollections;
	}

	public BookCollection getBookCollection(String collectionId)
	{
		// Returns the first collection whose id is equal, or null when none matches.
		for (BookCollection collection : bookCollections)
		{
			if (collection.getId().equals(collectionId))
			{
				return collection;
			}
		}
		return null;
	}

	public BookCollection findBookCollection(Book book)
	{
		// List.contains matches the book by equals. The first collection holding it wins, and the
		// result is null when none does.
		for (BookCollection collection : bookCollections)
		{
			if (collection.getBooks().contains(book))
			{
				return collection;
			}
		}
		return null;
	}
}
