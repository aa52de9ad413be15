/*
 * Converts an SFM book's lines into the Book model and back. parse walks the lines in order,
 * keeping the current chapter, passage and verse. It stores every non-blank line in the current
 * chapter, opens a chapter at each chapter marker, and records each section heading as a Passage
 * in the collection's shared passage list. Verse markers extend the current passage's range, and
 * note markers add links to the current chapter. toLines reverses the split into chapters, and the
 * static helpers strip markers from text.
 */
package org.renvaren.app.lib.scripture.io.sfm;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.LinkTarget;
import org.renvaren.app.lib.scripture.model.Passage;
import org.renvaren.app.lib.scripture.model.Reference;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

// Reads SFM lines into a book: the lines before the first \c are its introduction, each \c starts a
// chapter. Footnotes, cross-references and pictures go to the chapter's links, section headings to
// the collection's passages.
public class SfmConverter
{
	/**
	 * Group 1 is the marker, and the backreference requires the matching closer, so "\f ... \f*"
	 * matches but a \f body closed by \x* does not; the lazy body stops at the first closer.
	 */
	private static final Pattern NOTE = Pattern.compile("\\\\(f|x|fig) (.*?)\\\\\\1\\*");
	/**
	 * A book name, then a chapter and a verse or verse range separated by ':' or '.', e.g. "Jon
	 * 1.3-5" gives the groups Jon, 1 and "3-5".
	 */
	private static final Pattern REF = Pattern.compile("(\\S+)\\s+(\\d+)[:.](\\d+(?:-\\d+)?)");
	private static final Pattern VERSE = Pattern.compile("\\\\v (\\d+)");
	private static final Pattern SRC = Pattern.compile("src=\"([^\"]+)\"");
	private final ScriptureLibrary library;

	public SfmConverter(ScriptureLibrary library)
	{
		this.library = library;
	}

	public void parse(List<String> sfmLines, Book book)
	{
		// A book parsed again reuses its places in the collection's passages.
		List<Integer> places = new ArrayList<Integer>(book.getIntroduction().getSections());
		// The old indices must be collected before book.clear() replaces the introduction and
		// chapter list.
		for (Chapter old : book.getChapters())
		{
			places.addAll(old.getSections());
		}
		book.clear();
		BookCollection collection = library.findBookCollection(book);
		// Lines before the first \c go to the introduction, whose number is 0.
		Chapter chapter = book.getIntroduction();
		Passage passage = null;
		int verse = 0;
		int first = 0;
		for (String line : sfmLines)
		{
			// Lines are trimmed before they are tested and stored, so a marker always starts at
			// index 0.
			line = line.trim();
			if (line.length() == 0)
			{
				continue;
			}
			if (line.startsWith("\\c "))
			{
				// The number is the rest of the line, e.g. "\c 12" gives "12"; passage and verse
				// are reset so a heading never spans chapters.
				chapter = new Chapter(line.substring(3).trim());
				String audio = book.getChapterAudio().get(chapter.getNumber());
				chapter.setAudioFilename(audio != null ? audio : "");
				book.getChapters().add(chapter);
				passage = null;
				verse = 0;
				continue;
			}
			// Every non-blank line after a chapter marker is stored, headings and \cl included;
			// toLines rebuilds the text from these.
			chapter.getLines().add(line);
			if (line.startsWith("\\cl "))
			{
				chapter.setCustomTitle(line.substring(4).trim());
			}
			else if (line.matches("\\\\s\\d? .*"))
			{
				// This branch takes \s, \s1, \s2 and so on, followed by a space; the heading is
				// the text after the first space with its markers stripped, and its reference has
				// no verse until a verse marker follows.
				passage = new Passage(strip(line.substring(line.indexOf(' ') + 1)),
						new Reference(collection.getId(), book.getId(), chapter.getNumber(), ""));
				first = 0;
				// e.g. with saved places [4, 9], the first heading reuses index 4 and the second
				// 9; a third heading is appended at the end of the list and takes that new index.
				if (places.isEmpty())
				{
					places.add(collection.getPassages().size());
					collection.getPassages().add(passage);
				}
				collection.getPassages().set(places.get(0), passage);
				// The chapter records the index so a later parse of the book can reuse it.
				chapter.getSections().add(places.remove(0));
			}
			Matcher v = VERSE.matcher(line);
			while (v.find())
			{
				// With several \v markers on one line, verse ends as the last of them.
				verse = Integer.parseInt(v.group(1));
				if (passage != null)
				{
					// The passage runs from the first verse after its heading to the last one before the next heading.
					first = first > 0 ? first : verse;
					// e.g. a heading followed by \v 1 gives "1", and a later \v 5 turns it into
					// "1-5"; first is reset at each heading.
					passage.setReference(new Reference(collection.getId(), book.getId(), chapter.getNumber(),
							first == verse ? String.valueOf(verse) : first + "-" + verse));
				}
			}
			// Notes go to the chapter of the line they are on, in the order they appear.
			Matcher m = NOTE.matcher(line);
			while (m.find())
			{
				String body = m.group(2);
				if (m.group(1).equals("fig"))
				{
					Matcher src = SRC.matcher(body);
					// The path is "illustrations/" plus the src value, or just the directory when
					// the body has no src.
					chapter.getLinks().addImage("illustrations/" + (src.find() ? src.group(1) : ""));
				}
				else if (m.group(1).equals("f"))
				{
					chapter.getLinks().addFootnote(new LinkTarget(noteText(body), null));
				}
				else
				{
					// The target is null when no book in the collection matches the
					// cross-reference's name.
					chapter.getLinks().addReference(new LinkTarget(noteText(body), findReference(collection, body)));
				}
			}
		}
		// The book counts as loaded even without any \c line; all of its text then sits in the
		// introduction.
		book.setLoaded(true);
	}

	public List<String> toLines(Book book)
	{
		// Output starts with the introduction lines, then for each chapter a "\c" line built from
		// getNumberString followed by its stored lines; blank lines and indentation were dropped
		// by parse and do not come back.
		List<String> lines = new ArrayList<String>(book.getIntroduction().getLines());
		for (Chapter chapter : book.getChapters())
		{
			lines.add("\\c " + chapter.getNumberString());
			lines.addAll(chapter.getLines());
		}
		return lines;
	}

	// The text of a footnote or cross-reference body, without its caller and markers.
	public static String noteText(String body)
	{
		// Drops a leading non-space character and the spaces after it, then strips markers, e.g.
		// "+ \fr 1:2 \ft Some text" becomes "1:2 Some text".
		return strip(body.replaceFirst("^\\S\\s+", ""));
	}

	// Text without SFM markers.
	public static String strip(String text)
	{
		// Removes each backslash marker, with its optional + and closing *, along with one
		// whitespace character after it, then collapses runs of whitespace, e.g. "\nd Lord\nd*."
		// gives "Lord.".
		return text.replaceAll("\\\\\\+?[a-z]+\\d?\\*?\\s?", "").replaceAll("\\s+", " ").trim();
	}

	// The target of a cross-reference ("\xt Jon 1:3"): the book is named by its id, abbreviation or name.
	private Reference findReference(BookCollection collection, String body)
	{
		int start = body.indexOf("\\xt ");
		// Matching starts at the first "\xt " when there is one, so text before it is skipped,
		// e.g. "- \xo 2:1 \xt Jon 1:3" is matched as "Jon 1:3".
		Matcher m = REF.matcher(strip(start >= 0 ? body.substring(start) : body));
		if (m.find())
		{
			// Only the first REF match is tried; the name is compared case-insensitively with each
			// book's id, abbreviation and name, and the first book in list order wins.
			for (Book book : collection.getBooks())
			{
				String name = m.group(1);
				if (name.equalsIgnoreCase(book.getId()) || name.equalsIgnoreCase(book.getAbbreviation())
						|| name.equalsIgnoreCase(book.getName()))
				{
					// The verse string keeps any range, e.g. "3-5".
					return new Reference(collection.getId(), book.getId(), Integer.parseInt(m.group(2)), m.group(3));
				}
			}
		}
		return null;
	}
}
