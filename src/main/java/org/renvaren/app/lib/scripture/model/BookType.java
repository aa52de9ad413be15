/*
 * Lists the kinds of book: scripture, song book or picture book.
 */
package org.renvaren.app.lib.scripture.model;

public enum BookType
{
	SCRIPTURE, SONG_BOOK, PICTURE_BOOK
}
