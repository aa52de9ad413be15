/*
 * Joins the book's name and the chapter display name into one title.
 */
package org.renvaren.app.lib.scripture.display;

import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.Library;

// The audio bar title: "Book name chapter", the book id when it has no name.
public class AudioTitleFormatter
{
	public AudioTitleFormatter(Library library)
	{
	}

	public String format(BookCollection collection, Book book, String chapterDisplayName)
	{
		// E.g. "John" and "3" give "John 3"; a null book and "3" give " 3"; an empty chapter name
		// leaves only the name.
		String name = book == null ? "" : book.getName().length() > 0 ? book.getName() : book.getId();
		return chapterDisplayName.length() == 0 ? name : name + " " + chapterDisplayName;
	}
}
