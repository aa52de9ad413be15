/*
 * A single PopupWindow, placed at the top-left of the anchor view and pushed down by panelHeight,
 * switches between several contents. The book and chapter grids are plain views built by
 * createGrid. The text-appearance panel and popup text are fragments added without a container and
 * removed again when the popup is dismissed. Every show dismisses what is on screen first, so only
 * one content and at most one hosted fragment exist at a time. The host context must implement
 * Listener and Finishable, and the setters must be called before the show methods that use their
 * values.
 */
package org.renvaren.app.android.scripture.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.components.Finishable;
import org.renvaren.app.android.scripture.fragments.PassageFragment;
import org.renvaren.app.android.scripture.fragments.TextAppearanceFragment;
import org.renvaren.app.lib.common.display.RenderTarget;
import org.renvaren.app.lib.common.util.StringTranslator;
import org.renvaren.app.lib.scripture.display.BookDisplay;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.PopupLinks;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

/**
 * The popup below the toolbar that shows the book grid, the chapter (and verse) grid, the
 * text-appearance panel or popup text. The host activity receives the choices.
 */
public class PassagePopup extends PopupWindow
{
	public interface Listener
	{
		void onBookSelected(int position);

		void onChapterChosen(int chapterNumber);

		void onBookReferenceSelected(int chapterNumber, int verseNumber);
	}

	/**
	 * Also serves as the Listener and the Finishable, cast at each use.
	 */
	private final Context host;
	private final ScriptureLibrary library;
	private final View anchor;
	/**
	 * Both the y offset below the anchor and the space subtracted from screenHeight, so grids fill
	 * screenHeight - panelHeight.
	 */
	private int panelHeight;
	private int screenHeight;
	private int fontSize;
	private FragmentManager fragmentManager;
	/**
	 * The fragment now shown, or null; removed by the dismiss listener.
	 */
	private Fragment hostedFragment;

	public PassagePopup(final Context host, ScriptureLibrary library, View anchor)
	{
		super(host);
		this.host = host;
		this.library = library;
		this.anchor = anchor;
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// Focusable and outside-touchable, so a tap outside closes the popup and the dismiss
		// listener runs.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				if (hostedFragment != null)
				{
					// Cleared before the removal, so a later dismiss finds nothing left to remove.
					Fragment fragment = hostedFragment;
					hostedFragment = null;
					fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
					// Only closing the text-appearance panel, not the text popup, tells the host
					// it is finished.
					if (fragment instanceof TextAppearanceFragment)
					{
						((Finishable) host).onFinish();
					}
				}
			}
		});
	}

	public void setPanelHeight(int panelHeight)
	{
		this.panelHeight = panelHeight;
	}

	public void setScreenHeight(int screenHeight)
	{
		this.screenHeight = screenHeight;
	}

	public void setFragmentManager(FragmentManager fragmentManager)
	{
		this.fragmentManager = fragmentManager;
	}

	public void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
	}

	private Listener getListener()
	{
		return (Listener) host;
	}

	private void showContent(View content, int height)
	{
		// Closes what is showing first, so any previous fragment is removed before the new content
		// replaces it.
		dismiss();
		setContentView(content);
		setHeight(height);
		// y = panelHeight places the popup just below the toolbar panel.
		showAtLocation(anchor, Gravity.TOP | Gravity.START, 0, panelHeight);
	}

	private void showFragment(Fragment fragment, int height)
	{
		dismiss();
		// Added without a container, the fragment still creates its view, which this popup shows.
		fragmentManager.beginTransaction().add(fragment, "Popup").commitNowAllowingStateLoss();
		// Set only after the commit, so the dismiss above cannot remove this new fragment.
		hostedFragment = fragment;
		// getView is ready here because commitNowAllowingStateLoss runs the add and the view
		// creation before it returns.
		showContent(fragment.getView(), height);
	}

	/**
	 * Returns a vertical layout with an optional title and an auto-fit grid. The column count
	 * follows from the width divided by columnWidthDp in pixels; e.g. 64 dp at density 2 gives
	 * 128-pixel columns.
	 */
	private View createGrid(String title, List<String> labels, int columnWidthDp, AdapterView.OnItemClickListener listener)
	{
		float density = host.getResources().getDisplayMetrics().density;
		LinearLayout layout = new LinearLayout(host);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (title != null)
		{
			TextView titleView = new TextView(host);
			titleView.setText(title);
			titleView.setPadding((int) (12 * density), (int) (8 * density), 0, 0);
			layout.addView(titleView);
		}
		GridView grid = new GridView(host);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth((int) (columnWidthDp * density));
		grid.setAdapter(new ArrayAdapter<String>(host, android.R.layout.simple_list_item_1, labels));
		grid.setOnItemClickListener(listener);
		layout.addView(grid);
		return layout;
	}

	public void showBookSelector()
	{
		List<String> names = new ArrayList<String>();
		for (Book book : library.getCurrentCollection().getBooks())
		{
			names.add(book.getName());
		}
		showContent(createGrid(null, names, 120, new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				dismiss();
				// position is the book's index in the current collection's list, since names were
				// added in that order. The popup is closed before the host acts.
				getListener().onBookSelected(position);
			}
		}), screenHeight - panelHeight);
	}

	public void showChapterSelector(final String title)
	{
		final Book book = library.getCurrentBook();
		final List<Integer> numbers = new ArrayList<Integer>();
		List<String> labels = new ArrayList<String>();
		// Number 0 stands for the introduction.
		if (book.hasIntroduction())
		{
			// Listed first, so when there is an introduction position 0 is the introduction and
			// every chapter shifts one place.
			numbers.add(0);
			labels.add(StringTranslator.INSTANCE.translate("Chapter_Introduction_Symbol"));
		}
		for (Chapter chapter : book.getChapters())
		{
			numbers.add(chapter.getNumber());
			labels.add(chapter.getNumberString());
		}
		showContent(createGrid(title, labels, 64, new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// numbers maps the grid position back to a chapter number; if getChapter returns
				// null, chooseChapter skips the verse grid.
				chooseChapter(book.getChapter(numbers.get(position)), numbers.get(position), book.getName());
			}
		}), screenHeight - panelHeight);
	}

	private void chooseChapter(Chapter chapter, final int chapterNumber, String title)
	{
		// With the verse selector feature the chapter's verses are offered next.
		if (chapter != null && library.getConfig().getBoolean("show-verse-selector"))
		{
			// The verse numbers are the keys of the map that getVerseTexts returns for the
			// chapter, in that map's order.
			final List<Integer> verses = new ArrayList<Integer>(new BookDisplay(library, RenderTarget.APP).getVerseTexts(chapter).keySet());
			List<String> labels = new ArrayList<String>();
			for (Integer verse : verses)
			{
				labels.add(verse.toString());
			}
			// The grid title is the book name, a space and the chapter's number string.
			showContent(createGrid(title + " " + chapter.getNumberString(), labels, 64, new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					dismiss();
					getListener().onBookReferenceSelected(chapterNumber, verses.get(position));
				}
			}), screenHeight - panelHeight);
		}
		else
		{
			dismiss();
			// Without the verse selector, or without a chapter, only the chapter number is
			// reported.
			getListener().onChapterChosen(chapterNumber);
		}
	}

	public void showTextAppearance(String title)
	{
		// WRAP_CONTENT lets the panel take only its own height.
		showFragment(TextAppearanceFragment.newInstance(title, fontSize), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void showText(String html, PopupLinks links)
	{
		// The text gets half the space below the panel; e.g. a screen of 800 with a panel of 100
		// gives 350 pixels.
		showFragment(PassageFragment.newInstance(html, links, this), (screenHeight - panelHeight) / 2);
	}
}
