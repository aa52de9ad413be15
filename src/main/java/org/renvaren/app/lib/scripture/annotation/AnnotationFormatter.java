/*
 * Builds the popup page for one annotation as HTML, then wraps it as a full page through
 * PageDisplay.
 */
package org.renvaren.app.lib.scripture.annotation;

import static org.renvaren.app.lib.common.util.StringUtils.escapeHtml;

import org.renvaren.app.lib.common.display.RenderTarget;
import org.renvaren.app.lib.common.util.StringTranslator;
import org.renvaren.app.lib.scripture.display.PageDisplay;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.Library;
import org.renvaren.app.lib.scripture.model.Reference;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

public class AnnotationFormatter
{
	private Library library;

	public AnnotationFormatter(Library library)
	{
		this.library = library;
	}

	// The popup page for a just-added annotation: its kind, then its place as link "note:0" (the entry that
	// PopupLinks.addAnnotation adds) in the highlight colour, then its text.
	public String format(Annotation annotation)
	{
		Reference ref = annotation.getReference();
		// The annotation's collection must be known to the library, since its book and text
		// direction are read from it.
		BookCollection collection = library.getBookCollection(ref.getCollectionId());
		Book book = collection.getBook(ref.getBookId());
		// E.g. book "John", chapter 3, verse "16" gives "John 3:16"; an empty verse string gives
		// "John 3", and an unknown book shows its id.
		String title = (book != null ? book.getName() : ref.getBookId()) + " " + ref.getChapterNumber()
				+ (ref.getVerseString().length() > 0 ? ":" + ref.getVerseString() : "");
		// The heading key is translated, so with no translation the key itself is shown.
		String key = annotation.getType() == AnnotationType.NOTE ? "Annotation_Notes"
				: annotation.getType() == AnnotationType.HIGHLIGHT ? "Annotation_Highlights" : "Annotation_Bookmarks";
		String colour = annotation.getType() == AnnotationType.HIGHLIGHT && annotation.getColour().length() > 0
				? " style=\"background-color:" + escapeHtml(annotation.getColour()) + "\"" : "";
		// Every user-given value is escaped, and line breaks in the text become <br> after
		// escaping.
		String body = "<div class=\"s\">" + escapeHtml(StringTranslator.INSTANCE.translate(key)) + "</div><p class=\"m\"><a href=\"note:0\""
				+ colour + ">" + escapeHtml(title) + "</a></p><p class=\"m\">" + escapeHtml(annotation.getText()).replace("\n", "<br>") + "</p>";
		// The library must in fact be a ScriptureLibrary, or the cast fails.
		return new PageDisplay((ScriptureLibrary) library, RenderTarget.APP).renderPage(body, collection.isRightToLeft());
	}
}
