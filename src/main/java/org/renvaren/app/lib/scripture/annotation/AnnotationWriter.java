/*
 * Serializes one chapter's annotations as the XML that AnnotationReader parses, one file per
 * collection, book and chapter.
 */
package org.renvaren.app.lib.scripture.annotation;

import static org.renvaren.app.lib.common.util.StringUtils.escapeHtml;

import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.Reference;

public class AnnotationWriter
{
	public static String getFileName(BookCollection collection, Book book, Chapter chapter)
	{
		// E.g. collection "C01", book "JHN", chapter 3 gives "C01-JHN-3.xml".
		return collection.getId() + "-" + book.getId() + "-" + chapter.getNumber() + ".xml";
	}

	public String write(BookCollection collection, Book book, Chapter chapter)
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<annotations>\n");
		for (Annotation a : chapter.getAnnotations())
		{
			Reference ref = a.getReference();
			// Attribute names match AnnotationReader's, the type is written as the enum name for
			// valueOf, and escaping keeps quotes and ampersands in values from breaking the XML.
			sb.append("<annotation id=\"").append(escapeHtml(a.getId())).append("\" type=\"").append(a.getType().name())
					.append("\" collection=\"").append(escapeHtml(ref.getCollectionId()))
					.append("\" book=\"").append(escapeHtml(ref.getBookId()))
					.append("\" chapter=\"").append(ref.getChapterNumber())
					.append("\" verse=\"").append(escapeHtml(ref.getVerseString()))
					.append("\" date=\"").append(a.getDate())
					.append("\" colour=\"").append(escapeHtml(a.getColour())).append("\">")
					.append(escapeHtml(a.getText())).append("</annotation>\n");
		}
		// A chapter without annotations still yields a well-formed empty annotations element.
		return sb.append("</annotations>\n").toString();
	}
}
