/*
 * Subclasses decide what to keep; each call gives the chapter together with its book.
 */
package org.renvaren.app.android.scripture.history;

import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Chapter;

/**
 * Told of each chapter the reader opens.
 */
public abstract class HistoryTracker
{
	public abstract void track(Book book, Chapter chapter);
}
