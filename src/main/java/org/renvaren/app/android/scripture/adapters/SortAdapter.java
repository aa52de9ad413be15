/*
 * Lists the translated name of each SortOrder value in declaration order. A row's position is
 * therefore that value's ordinal, which getSortOrder maps back.
 */
package org.renvaren.app.android.scripture.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import org.renvaren.app.android.scripture.ScreenType;
import org.renvaren.app.lib.common.util.StringTranslator;
import org.renvaren.app.lib.scripture.annotation.SortOrder;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;

/**
 * One row per sort order of the annotation lists (the same orders on each list screen).
 */
public class SortAdapter extends ArrayAdapter<String>
{
	public SortAdapter(Context context, ScriptureLibrary library, ScreenType screen)
	{
		super(context, android.R.layout.simple_list_item_1);
		for (SortOrder order : SortOrder.values())
		{
			// The translation key is "Sort_" plus the constant's name, for example
			// "Sort_REFERENCE".
			add(StringTranslator.INSTANCE.translate("Sort_" + order.name()));
		}
	}

	public SortOrder getSortOrder(int position)
	{
		// The position must lie between 0 and values().length - 1; otherwise values() throws
		// ArrayIndexOutOfBoundsException.
		return SortOrder.values()[position];
	}
}
