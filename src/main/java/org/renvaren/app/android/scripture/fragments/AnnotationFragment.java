/*
 * Lists the annotations of one type, loaded through AnnotationManager when the view is built, each
 * shown as its reference label plus its text. The row order, the adapter and the shared text all
 * come from the same annotations list, so row i shows annotation i. Clicks go to the hosting
 * activity, which must implement Listener. sort and share need the view to exist, because they use
 * the list and the adapter that onCreateView creates.
 */
package org.renvaren.app.android.scripture.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.renvaren.app.android.scripture.AnnotationManager;
import org.renvaren.app.android.scripture.ScriptureApp;
import org.renvaren.app.lib.common.util.StringTranslator;
import org.renvaren.app.lib.scripture.annotation.Annotation;
import org.renvaren.app.lib.scripture.annotation.AnnotationList;
import org.renvaren.app.lib.scripture.annotation.AnnotationType;
import org.renvaren.app.lib.scripture.annotation.SortOrder;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

public class AnnotationFragment extends Fragment
{
	public interface Listener
	{
		void onAnnotationSelected(Annotation annotation);

		void onBookSelectedForBookViewer(Annotation annotation);
	}

	private AnnotationList annotations;
	/**
	 * Its rows run parallel to annotations; sort clears it and refills it.
	 */
	private ArrayAdapter<String> adapter;

	public static AnnotationFragment newInstance(AnnotationType type)
	{
		AnnotationFragment fragment = new AnnotationFragment();
		Bundle args = new Bundle();
		// The type is stored by name in the arguments, so it survives recreation;
		// getAnnotationType converts it back with valueOf.
		args.putString("type", type.name());
		fragment.setArguments(args);
		return fragment;
	}

	private ScriptureLibrary getLibrary()
	{
		return ((ScriptureApp) getActivity().getApplication()).getBibleLibrary();
	}

	private String label(Annotation annotation)
	{
		String text = annotation.getText();
		// A note with text "Remember" gives the reference label, two spaces, then "Remember". An
		// empty text adds nothing after the label.
		return HistoryFragment.label(getLibrary(), annotation.getReference()) + (text.isEmpty() ? "" : "  " + text);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView list = new ListView(getActivity());
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A note goes to onAnnotationSelected, a bookmark or highlight to onBookSelectedForBookViewer.
				Listener listener = (Listener) getActivity();
				// The clicked position indexes annotations directly, since sort added the rows in
				// the list's order.
				Annotation annotation = annotations.get(position);
				if (annotation.getType() == AnnotationType.NOTE)
				{
					listener.onAnnotationSelected(annotation);
				}
				else
				{
					listener.onBookSelectedForBookViewer(annotation);
				}
			}
		});
		// Loading comes after the adapter exists and before the first sort, which needs both.
		annotations = new AnnotationManager(getActivity(), getLibrary()).loadAll().getAnnotations(getAnnotationType());
		// The list first appears sorted by reference.
		sort(SortOrder.REFERENCE);
		return list;
	}

	public AnnotationType getAnnotationType()
	{
		return AnnotationType.valueOf(getArguments().getString("type"));
	}

	public void sort(SortOrder order)
	{
		// The list is sorted first and the rows are rebuilt afterwards, which keeps row i matching
		// annotation i. A call before onCreateView finds both fields null.
		annotations.sort(order, getLibrary());
		adapter.clear();
		for (Annotation annotation : annotations)
		{
			adapter.add(label(annotation));
		}
	}

	public void share()
	{
		StringBuilder text = new StringBuilder();
		// The shared text follows the current sort order, one label per line.
		for (Annotation annotation : annotations)
		{
			text.append(label(annotation)).append('\n');
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		// The chooser's title is the translated "Menu_Share".
		startActivity(Intent.createChooser(intent, StringTranslator.INSTANCE.translate("Menu_Share")));
	}
}
