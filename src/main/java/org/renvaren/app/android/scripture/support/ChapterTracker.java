package org.renvaren.app.android.scripture.support;

import android.content.Context;

import java.util.LinkedList;

import org.renvaren.app.android.common.ActivityHelper;
import org.renvaren.app.android.scripture.history.HistoryTracker;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

/**
 * The chapters opened in this session, most recent first, each once.
 */
public class ChapterTracker extends HistoryTracker
{
	private static final int MAX_CHAPTERS = 20;
	private final LinkedList<String> recentChapters = new LinkedList<String>();

	public ChapterTracker(Context context, ScriptureLibrary library, ActivityHelper helper)
	{
	}

	@Override
	public void track(Book book, Chapter chapter)
	{
		String key = book.getId() + " " + chapter.getNumber();
		recentChapters.remove(key);
		recentChapters.addFirst(key);
		if (recentChapters.size() > MAX_CHAPTERS)
		{
			recentChapters.removeLast();
		}
	}
}
