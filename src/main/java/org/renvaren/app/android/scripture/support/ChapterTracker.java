/*
 * Implements HistoryTracker with no state: the constructor keeps none of its arguments and track
 * returns at once, so opening a chapter leaves nothing behind here.
 */
package org.renvaren.app.android.scripture.support;

import android.content.Context;

import org.renvaren.app.android.common.ActivityHelper;
import org.renvaren.app.android.scripture.history.HistoryTracker;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

/**
 * The tracker of opened chapters; nothing reads them, so none are kept.
 */
public class ChapterTracker extends HistoryTracker
{
	public ChapterTracker(Context context, ScriptureLibrary library, ActivityHelper helper)
	{
	}

	@Override
	public void track(Book book, Chapter chapter)
	{
	}
}
