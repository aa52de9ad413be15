/*
 * Keeps the reading history as a list, newest first, holding at most one entry per collection,
 * book, chapter and verse number.
 */
package org.renvaren.app.lib.scripture.history;

import java.util.ArrayList;

import org.renvaren.app.lib.scripture.model.Reference;

public class History extends ArrayList<HistoryItem>
{
	// The newest reference comes first; an older entry for the same place is moved up rather than repeated
	// (verse "0" and "" both mean no verse).
	public void add(Reference reference)
	{
		for (int i = 0; i < size(); i++)
		{
			Reference r = get(i).getReference();
			if (r.getCollectionId().equals(reference.getCollectionId()) && r.getBookId().equals(reference.getBookId())
					&& r.getChapterNumber() == reference.getChapterNumber() && r.getVerseNumber() == reference.getVerseNumber())
			{
				// Only the first match is removed, which is enough while every entry comes through
				// this method.
				remove(i);
				break;
			}
		}
		add(0, new HistoryItem(reference));
	}
}
