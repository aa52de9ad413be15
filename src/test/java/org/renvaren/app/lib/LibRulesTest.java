/*
 * Checks lib rules without Android. History and annotations are written to XML strings and parsed
 * back into fresh objects. The Jonah SFM asset is parsed and written back twice, and the lookup
 * helpers are given missing, unknown or malformed input. Each round trip goes writer to UTF-8
 * bytes to reader, so a field that either side drops or changes fails the test.
 */
package org.renvaren.app.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.scripture.ScriptureUtils;
import org.renvaren.app.lib.scripture.annotation.Annotation;
import org.renvaren.app.lib.scripture.annotation.AnnotationList;
import org.renvaren.app.lib.scripture.annotation.AnnotationReader;
import org.renvaren.app.lib.scripture.annotation.AnnotationType;
import org.renvaren.app.lib.scripture.annotation.AnnotationWriter;
import org.renvaren.app.lib.scripture.display.LayoutType;
import org.renvaren.app.lib.scripture.history.History;
import org.renvaren.app.lib.scripture.history.HistoryReader;
import org.renvaren.app.lib.scripture.history.HistoryWriter;
import org.renvaren.app.lib.scripture.io.sfm.SfmConverter;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.Reference;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

/**
 * Rules of the lib that the user jobs rest on: stored history and annotations, the book text the
 * editor writes back, and the fallbacks of the start-up lookups.
 */
public class LibRulesTest
{
	@Test
	public void historyKeepsOnePlaceOnceNewestFirstThroughItsFile() throws Exception
	{
		History history = new History();
		history.add(new Reference("KJV", "JON", 1, ""));
		history.add(new Reference("KJV", "JON", 2, "4"));
		// The same chapter as the first add, with verse "0" rather than "". Two entries are read
		// back, so these count as one place; it comes first as JON 1:0, so the later add's verse
		// is the one kept.
		history.add(new Reference("KJV", "JON", 1, "0"));
		History read = new History();
		HistoryReader reader = new HistoryReader();
		reader.setHistory(read);
		reader.setInputStream(new ByteArrayInputStream(new HistoryWriter().toXml(history).getBytes(StandardCharsets.UTF_8)));
		reader.parse();
		assertEquals(2, read.size());
		assertEquals("JON 1:0", read.get(0).getReference().toString());
		assertEquals("JON 2:4", read.get(1).getReference().toString());
		// toString leaves out the collection, which is checked separately to show it survives the
		// file.
		assertEquals("KJV", read.get(1).getReference().getCollectionId());
	}

	@Test
	public void annotationFileKeepsMarkupInNotesAndLosesDeletedOnes() throws Exception
	{
		BookCollection collection = new BookCollection("KJV");
		Book book = new Book("JON");
		Chapter chapter = new Chapter("1");
		Annotation note = new Annotation(AnnotationType.NOTE, new Reference("KJV", "JON", 1, "3-5"));
		// The text holds &, <, >, quotes and a newline, all of which must come back unchanged
		// through the XML.
		note.setText("Fish & <sea> \"deep\"\nline 2");
		Annotation bookmark = new Annotation(AnnotationType.BOOKMARK, new Reference("KJV", "JON", 1, "2"));
		chapter.getAnnotations().add(note);
		chapter.getAnnotations().add(bookmark);
		bookmark.delete();
		// The deleted bookmark's data is stored back in the list, yet only the note is read back,
		// so the writer leaves deleted annotations out.
		chapter.getAnnotations().update(bookmark.getId(), bookmark.getData());
		// The file name joins collection, book and chapter ids.
		assertEquals("KJV-JON-1.xml", AnnotationWriter.getFileName(collection, book, chapter));

		AnnotationList read = new AnnotationList();
		AnnotationReader reader = new AnnotationReader();
		reader.setAnnotationList(read);
		reader.parse(new ByteArrayInputStream(new AnnotationWriter().write(collection, book, chapter).getBytes(StandardCharsets.UTF_8)));
		reader.finish();
		assertEquals(1, read.size());
		assertEquals(note.getId(), read.get(0).getId());
		assertEquals(AnnotationType.NOTE, read.get(0).getType());
		assertEquals("Fish & <sea> \"deep\"\nline 2", read.get(0).getText());
		// A verse range stays the string "3-5".
		assertEquals("3-5", read.get(0).getReference().getVerseString());
		// The date must come back exactly.
		assertEquals(note.getDate(), read.get(0).getDate());
	}

	@Test
	public void bookTextParsedAndWrittenBackIsUnchanged() throws Exception
	{
		List<String> lines = Files.readAllLines(Paths.get("src/main/assets/books/JON-KJV.sfm"), StandardCharsets.UTF_8);
		List<String> expected = new ArrayList<String>();
		for (String line : lines)
		{
			// Blank lines are dropped and lines trimmed, so only non-blank content and its order
			// are compared.
			if (!line.trim().isEmpty())
			{
				expected.add(line.trim());
			}
		}
		ScriptureLibrary library = new ScriptureLibrary("");
		BookCollection collection = new BookCollection("KJV");
		Book book = new Book("JON");
		collection.getBooks().add(book);
		library.getBookCollections().add(collection);
		SfmConverter converter = new SfmConverter(library);
		converter.parse(lines, book);
		assertEquals(expected, converter.toLines(book));
		// The converter's own output is parsed again and must give the same lines, so repeated
		// edits don't drift.
		converter.parse(converter.toLines(book), book);
		assertEquals(expected, converter.toLines(book));
	}

	@Test
	public void startUpLookupsFallBack()
	{
		ScriptureLibrary library = new ScriptureLibrary("");
		// With no collections there is no book.
		assertNull(ScriptureUtils.findBook(library, "JON"));
		BookCollection collection = new BookCollection("KJV");
		Book first = new Book("JON");
		collection.getBooks().addAll(Arrays.asList(first, new Book("3JN")));
		library.getBookCollections().add(collection);
		assertSame(first, ScriptureUtils.findBook(library, "XYZ"));
		// An unknown id and null both fall back to the first book of the first collection.
		assertSame(first, ScriptureUtils.findBook(library, null));
		// An id that starts with a digit is still matched exactly.
		assertEquals("3JN", ScriptureUtils.findBook(library, "3JN").getId());

		assertEquals("app.xml", ScriptureUtils.findConfigFile(Arrays.asList("books", "app.xml")));
		// An empty list gives "" rather than null.
		assertEquals("", ScriptureUtils.findConfigFile(Collections.<String>emptyList()));
		for (LayoutType type : LayoutType.values())
		{
			assertSame(type, LayoutType.fromName(type.getName()));
		}
		// Every layout's own name maps back to it, and an unknown name falls back to SINGLE_PANE.
		assertSame(LayoutType.SINGLE_PANE, LayoutType.fromName("three-pane"));
		assertEquals(12, StringUtils.parseInt(" 12 "));
		// Surrounding spaces are trimmed, but trailing letters or null give 0.
		assertEquals(0, StringUtils.parseInt("12a"));
		assertEquals(0, StringUtils.parseInt(null));
	}
}
