/*
 * Builds a radio group of the configured layouts with one spinner per pane below it, each spinner
 * listing all book collections. Checking a layout rebuilds the spinners for that layout. OK copies
 * the spinner choices into that layout's collection ids, makes it the current layout and tells the
 * activity the book list was loaded; Cancel changes nothing. library, type and panes are set
 * during onCreateDialog and read by showPanes and apply.
 */
package org.renvaren.app.android.scripture.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.List;

import org.renvaren.app.android.common.callbacks.app.AppListener;
import org.renvaren.app.android.scripture.ScriptureApp;
import org.renvaren.app.lib.common.util.StringTranslator;
import org.renvaren.app.lib.scripture.display.LayoutType;
import org.renvaren.app.lib.scripture.layout.Layout;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

/**
 * Chooses the layout (among the configured ones) and the collection shown in each of its panes.
 */
public class LayoutDialog extends DialogFragment
{
	private ScriptureLibrary library;
	private LayoutType type;
	/**
	 * Holds the spinners; apply reads their selections in pane order.
	 */
	private LinearLayout panes;

	public static LayoutDialog newInstance(ScriptureLibrary library)
	{
		return new LayoutDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Context context = getActivity();
		library = ((ScriptureApp) getActivity().getApplication()).getBibleLibrary();
		RadioGroup group = new RadioGroup(context);
		for (Layout layout : library.getConfig().getLayouts())
		{
			RadioButton button = new RadioButton(context);
			// The id is the ordinal plus one, which keeps ids positive; the listener subtracts one
			// to recover the LayoutType. A layout with ordinal 1 gets id 2.
			button.setId(layout.getType().ordinal() + 1);
			button.setText(StringTranslator.INSTANCE.translate("Layout_" + layout.getType().name()));
			group.addView(button);
		}
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				showPanes(LayoutType.values()[checkedId - 1]);
			}
		});
		panes = new LinearLayout(context);
		panes.setOrientation(LinearLayout.VERTICAL);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(group);
		root.addView(panes);
		// check fires the listener, so the current layout's panes are built before the dialog
		// opens. panes must already exist at this point, which is why this line comes after the
		// layouts are built.
		group.check(library.getConfig().getLayoutType().ordinal() + 1);
		// OK runs apply; Cancel has no listener and only dismisses the dialog.
		return new AlertDialog.Builder(context).setTitle(StringTranslator.INSTANCE.translate("Menu_Layout")).setView(root)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						apply();
					}
				}).create();
	}

	// One collection choice per pane: single pane 1, two pane 2, verse by verse up to 3.
	private void showPanes(LayoutType type)
	{
		this.type = type;
		panes.removeAllViews();
		List<BookCollection> collections = library.getBookCollections();
		// The collection ids saved for this layout, in pane order.
		List<String> ids = library.getConfig().getLayouts().getLayout(type).getCollections();
		ArrayAdapter<String> names = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		names.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (BookCollection collection : collections)
		{
			names.add(collection.getName());
		}
		// Any other type uses min(3, number of collections), so with two collections it shows two
		// spinners.
		int count = (type == LayoutType.SINGLE_PANE) ? 1 : (type == LayoutType.TWO_PANE) ? 2 : Math.min(3, collections.size());
		for (int i = 0; i < count; i++)
		{
			Spinner spinner = new Spinner(getActivity());
			spinner.setAdapter(names);
			// A pane with a saved id selects that collection, and an unknown id gives indexOf -1,
			// which is clamped to the first entry. Panes without a saved id take collection i
			// modulo the count, so with two collections a third pane starts on the first.
			spinner.setSelection((i < ids.size()) ? Math.max(0, collections.indexOf(library.getBookCollection(ids.get(i))))
					: i % collections.size());
			panes.addView(spinner);
		}
	}

	private void apply()
	{
		List<String> ids = library.getConfig().getLayouts().getLayout(type).getCollections();
		// The layout's list is cleared and refilled in spinner order.
		ids.clear();
		for (int i = 0; i < panes.getChildCount(); i++)
		{
			// A spinner's position indexes getBookCollections because every spinner's adapter was
			// filled from that list in the same order.
			ids.add(library.getBookCollections().get(((Spinner) panes.getChildAt(i)).getSelectedItemPosition()).getId());
		}
		// The current layout is set before updateCollections runs. The host activity must
		// implement AppListener for the final call.
		library.getLayoutManager().setCurrentLayout(type);
		library.updateCollections();
		((AppListener) getActivity()).onBookListLoaded();
	}
}
