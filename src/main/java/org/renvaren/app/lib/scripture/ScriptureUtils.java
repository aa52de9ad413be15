/*
 * Start-up and loading helpers for a scripture library. They find the configuration asset, check
 * that the main collection's SFM books can be read, point every collection at its first book once
 * the configuration is loaded, and load or pick books. loadBook reads a UTF-8 file itself and
 * hands the lines to SfmConverter, while checkProject goes through the platform FileProvider.
 */
package org.renvaren.app.lib.scripture;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.io.FileProvider;
import org.renvaren.app.lib.scripture.display.BookDisplay;
import org.renvaren.app.lib.scripture.io.sfm.SfmConverter;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.BookFormat;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;
import org.renvaren.app.lib.scripture.validation.ValidationResult;

public final class ScriptureUtils
{
	// The configuration is the asset "app.xml"; "" when there is none.
	public static String findConfigFile(List<String> assetNames)
	{
		return assetNames.contains("app.xml") ? "app.xml" : "";
	}

	// Each SFM book of the main collection must be readable from the bundled "books" folder.
	public static ValidationResult checkProject(FileProvider files, ScriptureLibrary library)
	{
		BookCollection main = library.getMainBookCollection();
		// A missing main collection and an empty one both fail the check.
		if (main == null || main.getBooks().isEmpty())
		{
			return new ValidationResult(false, "No books found");
		}
		for (Book book : main.getBooks())
		{
			// Only SFM books are checked, each under the bundled path "books/" plus its file name;
			// a null result counts as unreadable and stops the check at that book.
			if (book.getFormat() == BookFormat.SFM && files.readLines("books/" + book.getFilename(), true) == null)
			{
				return new ValidationResult(false, "Book file not found: " + book.getFilename());
			}
		}
		return new ValidationResult(true, "");
	}

	// Makes the book the window's current book, at the introduction or first chapter when it has no current chapter.
	public static void prepareBook(BookCollection window, Book book, BookDisplay renderer)
	{
		window.setCurrentBook(book);
		if (!Book.hasCurrentChapter(book))
		{
			// With an introduction the chapter is set to 0, otherwise to the book's first chapter
			// number; a chapter already set is kept.
			book.setCurrentChapterNumber(book.hasIntroduction() ? 0 : book.getFirstChapterNumber());
		}
	}

	// Loads the book from an SFM file (the editor's copy).
	public static boolean loadBook(String fullPath, Book book, ScriptureLibrary library)
	{
		List<String> lines = new ArrayList<String>();
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fullPath), "UTF-8"));
			try
			{
				for (String line = reader.readLine(); line != null; line = reader.readLine())
				{
					lines.add(line);
				}
			}
			finally
			{
				// Closed in finally so the file is released even when a read fails.
				reader.close();
			}
		}
		catch (IOException e)
		{
			// On a read error nothing is parsed, the book is left as it was and false is returned.
			return false;
		}
		new SfmConverter(library).parse(lines, book);
		return true;
	}

	// The book of the main collection with that id; its first book when the id is null, empty or unknown.
	public static Book findBook(ScriptureLibrary library, String bookId)
	{
		BookCollection main = library.getMainBookCollection();
		if (main == null)
		{
			return null;
		}
		Book book = main.getBook(bookId);
		// A null or unknown id falls back to the first book; only a missing main collection gives
		// null.
		return book != null ? book : main.getFirstBook();
	}

	// After the configuration is read: each collection starts at its first book.
	public static void initialize(ScriptureLibrary library)
	{
		for (BookCollection collection : library.getBookCollections())
		{
			// A current book already chosen is kept.
			if (collection.getCurrentBook() == null)
			{
				collection.setCurrentBook(collection.getFirstBook());
			}
		}
		library.updateCollections();
		library.setInitialized(true);
	}
}
