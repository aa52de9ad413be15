/*
 * Builds a search screen in code: a single-line input with a search button above a list of
 * matches. Both the button and the keyboard action run search, which opens every book of the
 * current collection through the session, asks the library for matches, stores them in results and
 * rebuilds the list rows. The results list and the adapter rows stay index-aligned, so a tapped
 * row maps straight to its ReferenceItem. The host activity must implement
 * SearchResultsFragment.Listener, which is told when search becomes available, is run, and is
 * closed.
 */
package org.renvaren.app.android.scripture.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.scripture.ScriptureApp;
import org.renvaren.app.android.scripture.ScriptureSession;
import org.renvaren.app.lib.common.util.StringTranslator;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.ReferenceItem;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

public class SearchFragment extends Fragment
{
	private EditText input;
	private ArrayAdapter<String> adapter;
	/**
	 * Starts empty, so the refresh in onCreateView shows no rows. Each search replaces it whole;
	 * it is never appended to.
	 */
	private List<ReferenceItem> results = new ArrayList<ReferenceItem>();

	private ScriptureLibrary getLibrary()
	{
		return ((ScriptureApp) getActivity().getApplication()).getBibleLibrary();
	}

	private SearchResultsFragment.Listener getListener()
	{
		return (SearchResultsFragment.Listener) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		input = new EditText(getActivity());
		input.setSingleLine();
		input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Any editor action, not only IME_ACTION_SEARCH, runs the search and is reported as
		// handled.
		input.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				search();
				return true;
			}
		});
		Button button = new Button(getActivity());
		button.setText(StringTranslator.INSTANCE.translate("Menu_Search"));
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				search();
			}
		});
		LinearLayout bar = new LinearLayout(getActivity());
		// Width 0 with weight 1 lets the input take all the width the button leaves.
		bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(button);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		ListView list = new ListView(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes results directly because refresh adds exactly one row per
				// result, in the same order.
				getListener().onSearchResultSelected(results.get(position));
			}
		});
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(bar);
		root.addView(list);
		// Fills the list from results kept on this instance, so a recreated view shows the last
		// matches again.
		refresh();
		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		getListener().onSearchAvailable();
	}

	@Override
	public void onPause()
	{
		// Reported before super.onPause, while the fragment is still resumed.
		getListener().onSearchClosed();
		super.onPause();
	}

	private void search()
	{
		// Every book of the current collection is loaded first, so the search covers all its text.
		ScriptureSession session = ((ScriptureApp) getActivity().getApplication()).getScriptureSession();
		BookCollection collection = getLibrary().getCurrentCollection();
		for (Book book : collection.getBooks())
		{
			session.openBook(collection, book);
		}
		// The text is passed as typed; an empty query goes to the library unchanged.
		results = getLibrary().search(input.getText().toString());
		refresh();
		// Reported after refresh, so the host sees the new rows.
		getListener().onSearchOpened();
	}

	/**
	 * The host activity must also implement BaseViewerFragment.ReferenceListener; only the
	 * result's reference is passed on.
	 */
	public void showResult(ReferenceItem result)
	{
		((BaseViewerFragment.ReferenceListener) getActivity()).onReferenceRequested(result.getReference());
	}

	public void onSearchAvailable()
	{
		input.requestFocus();
		// The input takes focus first so the soft keyboard opens for it; SHOW_IMPLICIT marks the
		// request as not made explicitly by the user.
		getInputManager().showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
	}

	public void onSearchClosed()
	{
		getInputManager().hideSoftInputFromWindow(input.getWindowToken(), 0);
	}

	private InputMethodManager getInputManager()
	{
		return (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Rebuilds every row from results: the label HistoryFragment gives the reference, two spaces,
	 * then the matched text. Needs onCreateView to have run, since the adapter is created there.
	 */
	public void refresh()
	{
		adapter.clear();
		for (ReferenceItem item : results)
		{
			adapter.add(HistoryFragment.label(getLibrary(), item.getReference()) + "  " + item.getText());
		}
	}
}
