/*
 * Shared base for the text viewers. It declares the callback interfaces the hosting activity must
 * implement, parses link ids out of clicked page URLs, and reaches the app and its library through
 * the fragment's activity. Subclasses cast getActivity() to these interfaces when pages report
 * clicks, selections and page events.
 */
package org.renvaren.app.android.scripture.fragments;

import android.support.v4.app.Fragment;

import org.renvaren.app.android.scripture.ScriptureApp;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.scripture.annotation.Annotation;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.Reference;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;
import org.renvaren.app.lib.scripture.text.Link;
import org.renvaren.app.lib.scripture.text.VerseSelection;

/**
 * Base of the text viewers. The hosting activity implements the listeners below.
 */
public abstract class BaseViewerFragment extends Fragment
{
	public interface ReferenceListener
	{
		void onReferenceSelected(BookCollection collection, Reference reference, int originType);

		void onReferenceRequested(Reference reference);
	}

	public interface LinkListener
	{
		void onLinkClicked(Link link, String text);

		void onSectionSelected(BookCollection collection, int position);
	}

	public interface AnnotationListener
	{
		void onAnnotationAdded(Annotation annotation);

		void onAnnotationNoteRequested(BookCollection collection, Book book, Chapter chapter, VerseSelection selection);
	}

	public interface SelectionListener
	{
		void onTextSelected(String text);

		void onSelectionCleared();

		void onPassageSelected(int position);

		void onTextAdded(String text);
	}

	public interface PageListener
	{
		void onPageLoaded();

		void onBookChanged(Book book);

		void onBookViewerStopped();

		void onFullScreenRequested();

		void onToggleFullScreen();

		void onHomeRequested();

		void onChapterNumberSelected(int position);
	}

	// The link id of a clicked URL, "fn:2" from "file:///android_asset/fn:2".
	protected static String getLinkId(String url)
	{
		// Everything after the last slash is kept. A URL without a slash is returned whole,
		// because lastIndexOf gives -1 and substring starts at 0.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	// The number after the kind in a link id: 2 for "fn:2".
	protected static int getLinkIndex(String linkId)
	{
		// Without a colon, indexOf gives -1 and the whole id is parsed, so "7" gives 7.
		return StringUtils.parseInt(linkId.substring(linkId.indexOf(':') + 1));
	}

	protected ScriptureApp getReaderApp()
	{
		// Valid only while the fragment is attached to an activity.
		return (ScriptureApp) getActivity().getApplication();
	}

	protected ScriptureLibrary getLibrary()
	{
		return getReaderApp().getBibleLibrary();
	}
}
