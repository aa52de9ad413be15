/*
 * Identifies a place by collection id, book id, chapter number and verse string, and can also
 * carry the resolved Book and Chapter and some text. Validity depends only on the resolved book,
 * so a reference built from ids alone is invalid until setBook is called.
 */
package org.renvaren.app.lib.scripture.model;

// A place in a collection: ids for storage (chapter 0 = introduction, verse "" = none) and, when
// navigating, the resolved book and chapter.
public class Reference
{
	private String collectionId = "";
	private String bookId = "";
	private int chapterNumber;
	private String verse = "";
	private Book book;
	private Chapter chapter;
	private String text = "";

	public Reference()
	{
	}

	public Reference(String collectionId, String bookId, int chapterNumber, String verse)
	{
		this.collectionId = collectionId;
		this.bookId = bookId;
		this.chapterNumber = chapterNumber;
		// A null verse is stored as "", so the verse methods never meet null.
		this.verse = verse != null ? verse : "";
	}

	public boolean isValid()
	{
		return book != null;
	}

	public Book getBook()
	{
		return book;
	}

	public void setBook(Book book)
	{
		this.book = book;
	}

	public Chapter getChapter()
	{
		return chapter;
	}

	public void setChapter(Chapter chapter)
	{
		this.chapter = chapter;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getCollectionId()
	{
		return collectionId;
	}

	public String getBookId()
	{
		return bookId;
	}

	public int getChapterNumber()
	{
		return chapterNumber;
	}

	// The first number of the verse string ("3-5" gives 3), 0 for none.
	public int getVerseNumber()
	{
		// The regex skips any leading non-digits and keeps the first run of digits: "3-5" gives
		// "3", "v12a" gives "12", and "" or "a" gives "", which yields 0. A run of digits too long
		// for an int makes parseInt throw.
		String digits = verse.replaceAll("^\\D*(\\d*).*$", "$1");
		return digits.length() > 0 ? Integer.parseInt(digits) : 0;
	}

	public String getVerseString()
	{
		return verse;
	}

	@Override
	public String toString()
	{
		// Gives "JON 1:3", or "JON 1" when the verse is empty.
		return bookId + " " + chapterNumber + (verse.length() > 0 ? ":" + verse : "");
	}
}
