/*
 * Wraps the chapter number that a link points at; the number is fixed when the link is built.
 */
package org.renvaren.app.lib.scripture.model;

// A link to a chapter of the current book, e.g. a song of a song book.
public class ChapterLink
{
	private final int chapterNumber;

	public ChapterLink(int chapterNumber)
	{
		this.chapterNumber = chapterNumber;
	}

	public int getChapterNumber()
	{
		return chapterNumber;
	}
}
