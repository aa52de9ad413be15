/*
 * Holds one collection's books in order, with its display flags, its list of section passages and
 * its digit formatter, and tracks which of its books is current. Books are found by position, by
 * id or by identity. A lookup that misses returns null, and getStartIndex returns -1.
 */
package org.renvaren.app.lib.scripture.model;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.scripture.text.NumberFormatter;

public class BookCollection
{
	private final String id;
	private String name = "";
	private boolean rightToLeft;
	private boolean hidesNavigation;
	private final List<Book> books = new ArrayList<Book>();
	private final PassageList passages = new PassageList();
	private final NumberFormatter numberFormatter = new NumberFormatter();
	/**
	 * Kept apart from ScriptureLibrary's own current book; nothing in this class keeps the two in
	 * step.
	 */
	private Book currentBook;

	public BookCollection(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isRightToLeft()
	{
		return rightToLeft;
	}

	public void setRightToLeft(boolean rightToLeft)
	{
		this.rightToLeft = rightToLeft;
	}

	public boolean hidesNavigation()
	{
		return hidesNavigation;
	}

	public void setHidesNavigation(boolean hidesNavigation)
	{
		this.hidesNavigation = hidesNavigation;
	}

	public List<Book> getBooks()
	{
		return books;
	}

	public int getCount()
	{
		return books.size();
	}

	public Book getBook(int index)
	{
		// An index out of range, including a negative one, gives null instead of throwing, so
		// getFirstBook is null for an empty collection.
		return index >= 0 && index < books.size() ? books.get(index) : null;
	}

	public Book getBook(String id)
	{
		// A linear scan that returns the first book whose id equals the argument; findBook uses
		// this same lookup.
		for (Book book : books)
		{
			if (book.getId().equals(id))
			{
				return book;
			}
		}
		return null;
	}

	public Book findBook(String bookCode)
	{
		return getBook(bookCode);
	}

	public Book getFirstBook()
	{
		return getBook(0);
	}

	public int getStartIndex(Book book)
	{
		// List.indexOf matches by equals and gives -1 when the book is not in this collection.
		return books.indexOf(book);
	}

	public Book getCurrentBook()
	{
		return currentBook;
	}

	public void setCurrentBook(Book book)
	{
		currentBook = book;
	}

	public PassageList getPassages()
	{
		return passages;
	}

	public NumberFormatter getNumberFormatter()
	{
		return numberFormatter;
	}
}
