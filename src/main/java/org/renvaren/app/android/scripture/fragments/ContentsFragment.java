/*
 * Shows one contents screen at a time as a scrolling vertical list of tappable text rows, rebuilt
 * in place whenever the shown screen changes instead of swapping fragments. The screen id starts
 * from the fragment arguments and is then changed by opening an item or going back. The app's
 * contents history is a list with the newest screen id at index 0: openItem pushes there and
 * goBack pops from there. The hosting activity must implement Listener, since every callback casts
 * getActivity() to it.
 */
package org.renvaren.app.android.scripture.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.renvaren.app.android.scripture.ScriptureApp;
import org.renvaren.app.lib.scripture.contents.Contents;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;

/**
 * A contents (home) screen: its title and items. An item opens a reference (with its layout) or
 * another contents screen; the screens visited form the app's contents history.
 */
public class ContentsFragment extends Fragment
{
	public interface Listener
	{
		void onContentsItemSelected(ContentsItem item);

		void onContentsShown();

		void onLoadingDone();
	}

	/**
	 * Id of the screen now shown; showScreen reads it, so it must be set before each rebuild.
	 */
	private String screenId;
	/**
	 * Set only in onCreateView; showScreen, refresh and refreshFont all assume the view already
	 * exists.
	 */
	private LinearLayout itemsView;

	/**
	 * The id travels in the arguments bundle under "screen", the key onCreate reads and showScreen
	 * rewrites.
	 */
	public static ContentsFragment newInstance(String contentsScreenId)
	{
		ContentsFragment fragment = new ContentsFragment();
		Bundle args = new Bundle();
		args.putString("screen", contentsScreenId);
		fragment.setArguments(args);
		return fragment;
	}

	private ScriptureApp getReaderApp()
	{
		return (ScriptureApp) getActivity().getApplication();
	}

	private Contents getContents()
	{
		return getReaderApp().getBibleLibrary().getContents();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		screenId = getArguments().getString("screen");
		// Opening the main screen starts the contents history afresh.
		if (getContents().getMainScreen().getId().equals(screenId))
		{
			getReaderApp().getContentsHistory().clear();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ScrollView scrollView = new ScrollView(getActivity());
		itemsView = new LinearLayout(getActivity());
		itemsView.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(itemsView);
		showScreen();
		return scrollView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The contents (home) screen shows no book: as on a first start, none is current.
		getReaderApp().getBibleLibrary().setCurrentBook(null);
		getReaderApp().getBibleLibrary().setCurrentChapter(null);
		// Shown first, so the screen the host then updates is this one.
		((Listener) getActivity()).onContentsShown();
		((Listener) getActivity()).onLoadingDone();
	}

	private TextView addText(String text, float size)
	{
		TextView view = new TextView(getActivity());
		// Half the text size in pixels: size 20 on a density-2 screen gives 20 pixels above and
		// below and 40 at each side.
		int padding = (int) (size * getResources().getDisplayMetrics().density / 2);
		view.setPadding(padding * 2, padding, padding * 2, padding);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		view.setText(text);
		itemsView.addView(view);
		return view;
	}

	private void showScreen()
	{
		itemsView.removeAllViews();
		// Writing the id back into the arguments lets a re-created fragment reopen the screen last
		// shown, not the one it was first given.
		getArguments().putString("screen", screenId);
		ContentsScreen screen = getContents().getScreen(screenId);
		// An unknown id leaves the list empty rather than failing.
		if (screen != null)
		{
			int fontSize = getReaderApp().getBibleLibrary().getConfig().getContentsFontSize();
			// An empty title adds no row; a shown title is bold at 1.2 times the configured size,
			// so a size of 20 gives 24.
			if (screen.getTitle().length() > 0)
			{
				addText(screen.getTitle(), fontSize * 1.2f).setTypeface(null, Typeface.BOLD);
			}
			for (final ContentsItem item : screen.getItems())
			{
				String subtitle = item.getSubtitle();
				// The subtitle goes on a second line only when it is non-empty.
				TextView view = addText(item.getTitle() + (subtitle.length() > 0 ? "\n" + subtitle : ""), fontSize);
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						openItem(item);
					}
				});
			}
		}
	}

	private void openItem(ContentsItem item)
	{
		// The screen test comes first, so an item with both a screen and a reference opens the
		// screen; an item with neither does nothing.
		if (item.hasScreen())
		{
			// Pushed before screenId changes, so the newest history entry names the screen about
			// to be shown, the entry goBack later removes.
			getReaderApp().getContentsHistory().add(0, item.getScreenId());
			screenId = item.getScreenId();
			showScreen();
			((Listener) getActivity()).onLoadingDone();
		}
		else if (item.hasReference())
		{
			((Listener) getActivity()).onContentsItemSelected(item);
		}
	}

	public void goBack()
	{
		// While another screen covers this one (it waits on the back stack), back shows it again.
		if (!isAdded())
		{
			getFragmentManager().popBackStackImmediate();
			return;
		}
		// Drops the entry of the screen being left; with nothing left, the next line falls back to
		// the main screen.
		getReaderApp().getContentsHistory().remove(0);
		screenId = getReaderApp().hasContentsHistory() ? getReaderApp().getCurrentContentsId()
				: getContents().getMainScreen().getId();
		showScreen();
		((Listener) getActivity()).onLoadingDone();
	}

	/**
	 * Both refresh methods simply rebuild, so a changed font size is read afresh from the config.
	 */
	public void refreshFont()
	{
		showScreen();
	}

	public void refresh()
	{
		showScreen();
	}
}
