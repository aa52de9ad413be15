/*
 * Turns a chapter's SFM lines into HTML, either as a whole page in one, two or verse-by-verse
 * panes, or as a map from verse number to that verse's inline HTML or plain text. render picks the
 * layout and hands each pane to renderChapter or renderVerses, and both build output through a
 * fresh Writer. The Writer walks the lines, splits off block and inline markers, and tracks the
 * open paragraph and verse spans. Its note counters index the chapter's PopupLinks in order of
 * appearance.
 */
package org.renvaren.app.lib.scripture.display;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.display.RenderTarget;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.scripture.annotation.Annotation;
import org.renvaren.app.lib.scripture.annotation.AnnotationType;
import org.renvaren.app.lib.scripture.io.sfm.SfmConverter;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.BookType;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.PopupLinks;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

// Renders chapters as HTML pages. Links: verse "v:N", footnote "fn:I", cross-reference "xr:I", picture
// "img:I" (I indexes the chapter's links), section heading "sec:I" (I indexes the collection's passages).
public class BookDisplay extends PageDisplay
{
	/**
	 * One inline marker: a backslash, an optional plus for nested markers, a lower-case name with
	 * optional digits, then a star (group 2, a closing marker) or one optional space that is
	 * consumed; for "\+wj*" group 1 is "wj".
	 */
	private static final Pattern MARKER = Pattern.compile("\\\\\\+?([a-z]+\\d*)(?:(\\*)| ?)");
	/**
	 * Starts empty, so until setIllustrations is called no picture gets an img tag.
	 */
	private List<String> illustrations = new ArrayList<String>();

	public BookDisplay(ScriptureLibrary library, RenderTarget target)
	{
		super(library, target);
	}

	// The file names in the assets folder "illustrations"; pictures not among them show only their caption.
	public void setIllustrations(List<String> illustrations)
	{
		this.illustrations = illustrations;
	}

	// The page of a chapter (null: the book's introduction) in the current layout. The links are those of
	// the window's collection; other panes show their text without links.
	public String render(BookCollection window, Book book, Chapter chapter)
	{
		// A chapter with stored HTML is returned as it stands, without layout, links or
		// renderPage.
		if (chapter != null && chapter.getHtml().length() > 0)
		{
			return chapter.getHtml();
		}
		LayoutType layout = library.getConfig().getLayoutType();
		List<BookCollection> panes = library.getCollections();
		StringBuilder body = new StringBuilder();
		// One pane is used when configured, when fewer than two collections are shown, or when the
		// window's collection is not among them.
		if (layout == LayoutType.SINGLE_PANE || panes.size() < 2 || !panes.contains(window))
		{
			body.append(renderChapter(window, book, chapter, true));
		}
		else if (layout == LayoutType.TWO_PANE || chapter == null)
		{
			// Two-pane layout, and any introduction whatever the layout, since the verse-by-verse
			// branch needs a chapter; only the first two collections get a cell.
			body.append("<table class=\"tp\"><tr>");
			for (BookCollection pane : panes.subList(0, 2))
			{
				// Other panes look up the same book id and chapter number; a pane lacking either
				// gets an empty cell, and only the window's cell has links.
				Book paneBook = pane == window ? book : pane.getBook(book.getId());
				Chapter paneChapter = chapter == null || paneBook == null || pane == window ? chapter : paneBook.getChapter(chapter.getNumber());
				body.append("<td dir=\"").append(pane.isRightToLeft() ? "rtl" : "ltr").append("\">");
				if (paneBook != null && (chapter == null || paneChapter != null))
				{
					body.append(renderChapter(pane, paneBook, paneChapter, pane == window));
				}
				body.append("</td>");
			}
			body.append("</tr></table>");
		}
		else
		{
			renderVerses(body, window, book, chapter, panes.subList(0, Math.min(3, panes.size())));
		}
		return renderPage(body.toString(), window.isRightToLeft());
	}

	// The HTML of each verse of a chapter, in order; notes link into the given PopupLinks (copies of the chapter's).
	public Map<Integer, String> getVerses(Chapter chapter, PopupLinks links)
	{
		// Links are on and copy is set, so note hrefs index the entries added to links, and
		// section headings get no sec: link.
		return new Writer(chapter, true, links).verses(chapter.getLines());
	}

	// The plain text of each verse, without notes.
	public Map<Integer, String> getVerseTexts(Chapter chapter)
	{
		Map<Integer, String> verses = new Writer(chapter, false, null).verses(chapter.getLines());
		for (Map.Entry<Integer, String> verse : verses.entrySet())
		{
			// Tags are stripped, then entities undone with &amp; last, so escaped text "&amp;lt;"
			// becomes "&lt;" rather than "<".
			verse.setValue(verse.getValue().replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
					.replace("&quot;", "\"").replace("&amp;", "&").trim());
		}
		return verses;
	}

	private String renderChapter(BookCollection collection, Book book, Chapter chapter, boolean links)
	{
		Writer writer = new Writer(chapter != null ? chapter : book.getIntroduction(), links, null);
		if (chapter != null)
		{
			// Without an introduction page, the book title heads its first chapter.
			if (!book.hasIntroduction() && chapter == book.getFirstChapter())
			{
				for (String line : book.getIntroduction().getLines())
				{
					// Only \mt lines with a digit of at most one and some text are taken; each
					// goes to the Writer alone so its heading branch renders it.
					if (line.matches("\\\\mt\\d? .*"))
					{
						writer.lines(Collections.singletonList(line));
					}
				}
			}
			if (book.getType() == BookType.SCRIPTURE)
			{
				writer.out.append("<div class=\"c\">").append(collection.getNumberFormatter().format(chapter.getNumberString())).append("</div>");
			}
		}
		writer.lines(writer.chapter.getLines());
		writer.closePara();
		return writer.out.toString();
	}

	private void renderVerses(StringBuilder body, BookCollection window, Book book, Chapter chapter, List<BookCollection> panes)
	{
		List<Map<Integer, String>> texts = new ArrayList<Map<Integer, String>>();
		for (BookCollection pane : panes)
		{
			Book paneBook = pane == window ? book : pane.getBook(book.getId());
			Chapter paneChapter = paneBook == null ? null : pane == window ? chapter : paneBook.getChapter(chapter.getNumber());
			texts.add(paneChapter == null ? new LinkedHashMap<Integer, String>()
					: new Writer(paneChapter, pane == window, null).verses(paneChapter.getLines()));
		}
		// Rows follow the window's verse numbers. A verse only in another pane is not shown, and a
		// pane lacking a verse drops out of that row: window verses 1, 2, 3 against a pane with 1,
		// 3 give rows of two, one and two paragraphs.
		for (Integer n : texts.get(panes.indexOf(window)).keySet())
		{
			body.append("<div class=\"vbv\">");
			for (int i = 0; i < panes.size(); i++)
			{
				String text = texts.get(i).get(n);
				if (text != null)
				{
					body.append("<p class=\"vr\" dir=\"").append(panes.get(i).isRightToLeft() ? "rtl" : "ltr").append("\">");
					if (panes.get(i) == window)
					{
						body.append("<span class=\"verse\" id=\"v").append(n).append("\"><a class=\"v\" href=\"v:").append(n)
								.append("\">").append(n).append("</a>").append(text).append("</span>");
					}
					else
					{
						body.append("<span class=\"o\"><span class=\"v\">").append(n).append("</span>").append(text).append("</span>");
					}
					body.append("</p>");
				}
			}
			body.append("</div>");
		}
	}

	// Turns SFM lines into HTML: the whole page, or (verses()) the inline HTML of each verse.
	private class Writer
	{
		final StringBuilder out = new StringBuilder();
		final Chapter chapter;
		final boolean links;
		final PopupLinks copy;
		final boolean showNumbers = library.getConfig().hasFeature("show-verse-numbers");
		/**
		 * Set only by verses(); when set, block HTML and paragraphs are dropped and text goes to
		 * the current verse's entry.
		 */
		Map<Integer, String> verseMap;
		StringBuilder verseText;
		/**
		 * Running counts of each note kind and of linked section headings, used as indexes into
		 * the chapter's links and sections; verse is the current number, 0 before the first.
		 */
		int footnotes, references, images, sections, verse;
		boolean inPara, inVerse, resume, mute;

		Writer(Chapter chapter, boolean links, PopupLinks copy)
		{
			this.chapter = chapter;
			this.links = links;
			this.copy = copy;
		}

		Map<Integer, String> verses(List<String> lines)
		{
			verseMap = new LinkedHashMap<Integer, String>();
			lines(lines);
			return verseMap;
		}

		void lines(List<String> lines)
		{
			for (String line : lines)
			{
				int space = line.indexOf(' ');
				// "\p Blessed are" gives marker "p" and text "Blessed are"; a bare "\b" gives
				// marker "b" and text ""; a line without a leading backslash is all text.
				String marker = !line.startsWith("\\") ? "" : space > 0 ? line.substring(1, space) : line.substring(1);
				String text = marker.length() == 0 ? line : space > 0 ? line.substring(space + 1) : "";
				// Header and metadata lines are dropped, and \c too, since renderChapter writes
				// the chapter number itself.
				if (marker.matches("id|ide|h|toc\\d?|rem|cl|sts|c"))
				{
					continue;
				}
				if (marker.matches("(mt|s|ms|is|r|d|sp)\\d?"))
				{
					closePara();
					String kind = marker.replaceAll("\\d", "");
					mute = verseMap != null;
					block("<div class=\"" + kind + "\">");
					// A section heading links only on a linked page without copy and while
					// sections remain, taking the next one; other headings leave the counter
					// alone.
					boolean link = kind.equals("s") && links && copy == null && sections < chapter.getSections().size();
					block(link ? "<a href=\"sec:" + chapter.getSections().get(sections++) + "\">" : "");
					inline(text);
					block((link ? "</a>" : "") + "</div>");
					mute = false;
				}
				else if (marker.matches("p|m|pi\\d?|ip|ipi|im|q\\d?|li\\d?|nb|pc|b"))
				{
					closePara();
					openPara(marker);
					inline(text);
				}
				else
				{
					if (!inPara)
					{
						openPara("p");
					}
					// For \v the whole line goes to inline so its marker starts the verse; any
					// other unlisted marker is dropped and only its text kept.
					inline(marker.equals("v") ? line : text);
				}
			}
		}

		void inline(String text)
		{
			Matcher m = MARKER.matcher(text);
			int pos = 0;
			while (m.find(pos))
			{
				emit(StringUtils.escapeHtml(text.substring(pos, m.start())));
				String name = m.group(1);
				pos = m.end();
				if (m.group(2) != null)
				{
					emit("</span>");
				}
				else if (name.equals("v"))
				{
					// The number runs to the next space or the end: "\v 12 Then" gives 12 and text
					// resumes at "Then"; a number that does not parse gives 0.
					int end = text.indexOf(' ', pos) < 0 ? text.length() : text.indexOf(' ', pos);
					startVerse(StringUtils.parseInt(text.substring(pos, end)));
					pos = Math.min(text.length(), end + 1);
				}
				else if (name.matches("f|x|fig"))
				{
					// The body runs to the closing "\f*", "\x*" or "\fig*", or to the end when
					// none follows; the skip covers the name plus backslash and star.
					int close = text.indexOf("\\" + name + "*", pos);
					close = close < 0 ? text.length() : close;
					note(name, text.substring(pos, close));
					pos = Math.min(text.length(), close + name.length() + 2);
				}
				else
				{
					emit("<span class=\"" + name + "\">");
				}
			}
			emit(StringUtils.escapeHtml(text.substring(pos)));
		}

		void note(String name, String body)
		{
			// Targets are read by running index, so the i-th note of a kind here must be the i-th
			// stored in the chapter's links.
			PopupLinks own = chapter.getLinks();
			if (name.equals("fig"))
			{
				int i = images++;
				String path = own.getImage(i) != null ? own.getImage(i) : "";
				String caption = "<span class=\"cap\">" + StringUtils.escapeHtml(SfmConverter.strip(body.split("\\|")[0])) + "</span>";
				String picture = "";
				if (illustrations.contains(StringUtils.getFileName(path)))
				{
					picture = "<img src=\"" + path + "\">";
					picture = links ? "<a href=\"img:" + (copy != null ? copy.addImage(path) : i) + "\">" + picture + "</a>" : picture;
				}
				emit("<span class=\"fig\">" + picture + caption + "</span>");
			}
			else if (name.equals("x"))
			{
				int i = references++;
				// With links off nothing is emitted, but the counter still advances so later
				// indexes stay aligned.
				emit(links ? "<a class=\"xr\" href=\"xr:" + (copy != null ? copy.addReference(own.getReferenceTarget(i)) : i) + "\">&#8224;</a>" : "");
			}
			else
			{
				int i = footnotes++;
				emit(links ? "<a class=\"fn\" href=\"fn:" + (copy != null ? copy.addFootnote(own.getFootnoteTarget(i)) : i) + "\">*</a>" : "");
			}
		}

		void startVerse(int number)
		{
			verse = number;
			if (verseMap != null)
			{
				verseText = new StringBuilder();
				// An entry is made at once so a verse without text still appears in order; a
				// repeated number keeps its old place but restarts its text.
				verseMap.put(number, "");
				return;
			}
			if (!inPara)
			{
				openPara("p");
			}
			closeVerse();
			// Cleared so a paragraph that opens with a new verse never gets an empty span of the
			// previous verse first.
			resume = false;
			openVerse(true);
		}

		void openVerse(boolean first)
		{
			String style = "", marks = "";
			for (Annotation annotation : chapter.getAnnotations(verse))
			{
				if (annotation.getType() == AnnotationType.HIGHLIGHT)
				{
					style = " style=\"background-color:" + (annotation.getColour().length() > 0 ? annotation.getColour() : "#ff8") + "\"";
				}
				else
				{
					marks += annotation.getType() == AnnotationType.BOOKMARK ? "<span class=\"bm\">&#9733;</span>" : "<span class=\"nt\">&#9998;</span>";
				}
			}
			// Only the first span of a verse carries its id, number and marks; a span reopened in
			// a later paragraph repeats just the highlight.
			out.append("<span class=\"verse\"").append(first && links ? " id=\"v" + verse + "\"" : "").append(style).append('>');
			if (first && showNumbers)
			{
				out.append(links ? "<a class=\"v\" href=\"v:" + verse + "\">" + verse + "</a>" : "<span class=\"v\">" + verse + "</span>").append(marks);
			}
			inVerse = true;
		}

		void closeVerse()
		{
			if (inVerse)
			{
				out.append("</span>");
				inVerse = false;
			}
		}

		void openPara(String marker)
		{
			if (verseMap == null)
			{
				// \b writes a line break and leaves no paragraph open, so the next text opens a
				// "p".
				out.append(marker.equals("b") ? "<br>" : "<p class=\"" + marker + "\">");
				inPara = !marker.equals("b");
				// A verse that goes on in this paragraph is reopened with the paragraph's first text.
				resume = inPara && verse > 0;
			}
		}

		void closePara()
		{
			if (verseMap == null && inPara)
			{
				// The verse span closes before </p> so spans nest inside paragraphs; resume then
				// reopens the verse in the next one.
				closeVerse();
				out.append("</p>");
				inPara = false;
			}
		}

		void block(String html)
		{
			if (verseMap == null)
			{
				out.append(html);
			}
		}

		void emit(String html)
		{
			if (verseMap == null)
			{
				// Empty output, such as a note with links off, does not reopen the verse, so no
				// empty span is left.
				if (resume && html.length() > 0)
				{
					resume = false;
					openVerse(false);
				}
				out.append(html);
			}
			else if (!mute && verseText != null)
			{
				verseText.append(html);
				verseMap.put(verse, verseText.toString());
			}
		}
	}
}
