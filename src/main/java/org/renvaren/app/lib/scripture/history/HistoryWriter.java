/*
 * Serializes a History to the XML that HistoryReader parses, one item element per entry in list
 * order, so the newest entry is written first.
 */
package org.renvaren.app.lib.scripture.history;

import static org.renvaren.app.lib.common.util.StringUtils.escapeHtml;

import org.renvaren.app.lib.scripture.model.Reference;

public class HistoryWriter
{
	public String toXml(History history)
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<history>\n");
		for (HistoryItem item : history)
		{
			Reference ref = item.getReference();
			// The string attributes pass through escapeHtml before they are quoted; chapter is an
			// int and is written as is.
			sb.append("<item collection=\"").append(escapeHtml(ref.getCollectionId()))
					.append("\" book=\"").append(escapeHtml(ref.getBookId()))
					.append("\" chapter=\"").append(ref.getChapterNumber())
					.append("\" verse=\"").append(escapeHtml(ref.getVerseString())).append("\"/>\n");
		}
		return sb.append("</history>\n").toString();
	}
}
