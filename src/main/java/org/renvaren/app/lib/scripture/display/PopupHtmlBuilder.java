/*
 * Turns passages, link targets, references and link entries into popup pages, each rendered
 * through BookDisplay.renderPage with the collection's text direction. Every build call writes
 * into the caller's PopupLinks. reference registers each heading as a link, and verses lets
 * BookDisplay register its notes in the same table. The numbers in the page's "xr:", "fn:" and
 * "img:" links therefore only resolve against that PopupLinks instance.
 */
package org.renvaren.app.lib.scripture.display;

import java.util.Map;

import org.renvaren.app.lib.common.display.RenderTarget;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.LinkEntry;
import org.renvaren.app.lib.scripture.model.LinkTarget;
import org.renvaren.app.lib.scripture.model.Passage;
import org.renvaren.app.lib.scripture.model.PopupLinks;
import org.renvaren.app.lib.scripture.model.Reference;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

// Popup pages. A reference shows as a heading link "xr:I" (links.getReferenceTarget(I).getReference() is
// the reference) followed by its verses, whose notes link as "fn:I", "xr:I", "img:I" into the same links.
public class PopupHtmlBuilder
{
	private final BookDisplay display;

	public PopupHtmlBuilder(ScriptureLibrary library)
	{
		display = new BookDisplay(library, RenderTarget.APP);
	}

	/**
	 * A passage's title becomes an unlinked heading and is not added to links, unlike the headings
	 * built by the other overloads.
	 */
	public String build(BookCollection collection, Passage passage, PopupLinks links)
	{
		return page(collection, "<div class=\"s\">" + StringUtils.escapeHtml(passage.getTitle()) + "</div>"
				+ verses(collection, passage.getReference(), links));
	}

	/**
	 * The target's own text comes first as an escaped paragraph, then its reference heading and
	 * verses; a null reference leaves only the text.
	 */
	public String build(BookCollection collection, LinkTarget target, PopupLinks links)
	{
		return page(collection, text(target.getText()) + reference(collection, target.getReference(), links));
	}

	public String build(BookCollection collection, Reference reference, PopupLinks links)
	{
		return page(collection, reference(collection, reference, links));
	}

	/**
	 * Same shape as the LinkTarget overload: the escaped entry text, then the heading and verses
	 * of its reference, if any.
	 */
	public String build(BookCollection collection, LinkEntry entry, PopupLinks links)
	{
		return page(collection, text(entry.getText()) + reference(collection, entry.getReference(), links));
	}

	private String page(BookCollection collection, String body)
	{
		return display.renderPage(body, collection.isRightToLeft());
	}

	private String text(String text)
	{
		return "<p class=\"m\">" + StringUtils.escapeHtml(text) + "</p>";
	}

	/**
	 * Returns empty for a null reference. The title uses the book's name when the collection has
	 * the book, otherwise the raw book id, e.g. name "Mark", chapter 4 and verse string "3-9" give
	 * "Mark 4:3-9", and an empty verse string gives "Mark 4".
	 */
	private String reference(BookCollection collection, Reference ref, PopupLinks links)
	{
		if (ref == null)
		{
			return "";
		}
		Book book = collection.getBook(ref.getBookId());
		String title = (book != null ? book.getName() : ref.getBookId()) + " " + ref.getChapterNumber()
				+ (ref.getVerseString().length() > 0 ? ":" + ref.getVerseString() : "");
		// The index returned by addReference is the number written into the heading's "xr:" link.
		int i = links.addReference(new LinkTarget(title, ref));
		return "<div class=\"s\"><a href=\"xr:" + i + "\">" + StringUtils.escapeHtml(title) + "</a></div>" + verses(collection, ref, links);
	}

	// The verses of the reference ("a-b", one verse, or the whole chapter when it names none) of a loaded book.
	private String verses(BookCollection collection, Reference ref, PopupLinks links)
	{
		// A book the collection lacks, or a chapter number the book lacks, gives no verse
		// paragraph at all.
		Book book = collection.getBook(ref.getBookId());
		Chapter chapter = book != null ? book.getChapter(ref.getChapterNumber()) : null;
		if (chapter == null)
		{
			return "";
		}
		// e.g. verse string "3-9" splits into ["3","9"], so to is 9 and from is the reference's
		// verse number; a single "5" has no second part, so to equals from.
		String[] range = ref.getVerseString().split("-");
		int from = ref.getVerseNumber();
		int to = range.length > 1 ? StringUtils.parseInt(range[1]) : from;
		StringBuilder sb = new StringBuilder("<p class=\"m\">");
		for (Map.Entry<Integer, String> verse : display.getVerses(chapter, links).entrySet())
		{
			// && binds tighter than ||, so from 0 keeps every verse of the chapter; otherwise only
			// keys from through to inclusive are kept, and a to below from keeps none.
			if (from == 0 || verse.getKey() >= from && verse.getKey() <= to)
			{
				sb.append("<span class=\"v\">").append(verse.getKey()).append("</span>").append(verse.getValue()).append(' ');
			}
		}
		return sb.append("</p>").toString();
	}
}
