package org.renvaren.app.android.scripture.history;

import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Chapter;

/**
 * Records the chapters the reader opens.
 */
public abstract class HistoryTracker
{
	public abstract void track(Book book, Chapter chapter);
}
