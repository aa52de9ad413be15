/*
 * Extends LayoutSettings with a book-list view and a separate Config of properties. books wraps
 * the very list that getCollections() returns, so ids added through either one show in both.
 */
package org.renvaren.app.lib.scripture.layout;

import org.renvaren.app.lib.common.data.Config;
import org.renvaren.app.lib.scripture.display.LayoutType;

// A configured layout: its pane collections as a book list and its properties (size-portrait, size-landscape).
public class Layout extends LayoutSettings
{
	/**
	 * Field initializers run after the LayoutSettings constructor, so getCollections() already
	 * returns the list here.
	 */
	private final LayoutBookList books = new LayoutBookList(getCollections());
	private final Config properties = new Config();

	public Layout(LayoutType type)
	{
		super(type);
	}

	public String getName()
	{
		return getType().getName();
	}

	public LayoutBookList getBooks()
	{
		return books;
	}

	public Config getProperties()
	{
		return properties;
	}
}
