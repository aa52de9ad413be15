/*
 * Looks up a TextStyle for a location in the library's configuration and applies its color, size
 * and typeface to a TextView, centring the text vertically. The applyStyle overloads differ only
 * in where the style or the typeface comes from, and all of them end in apply. The AppInfo passed
 * in must be a Library, because getStyle casts it.
 */
package org.renvaren.app.android.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import org.renvaren.app.android.common.util.UiUtils;
import org.renvaren.app.lib.common.AppInfo;
import org.renvaren.app.lib.common.config.styles.TextStyle;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.scripture.model.Library;

/**
 * Applies the configured styles (color, font-size, font-family, font-weight, font-style) of a style
 * location such as "ui.menu" to views. The styles come from the library's configuration.
 */
public class TextStyler
{
	private TextStyle getStyle(AppInfo library, String location)
	{
		// An AppInfo that is not a Library throws a ClassCastException here.
		return ((Library) library).getConfig().getStyle(location, null, null);
	}

	private Typeface getTypeface(TextStyle style)
	{
		String family = style.getProperty("font-family");
		// Example: weight "bold" with style "italic" gives BOLD | ITALIC, which equals
		// BOLD_ITALIC; the values are matched exactly, so anything else gives NORMAL.
		int flags = (style.getProperty("font-weight").equals("bold") ? Typeface.BOLD : 0)
				| (style.getProperty("font-style").equals("italic") ? Typeface.ITALIC : 0);
		// An empty family becomes null, which Typeface.create takes as the default family with
		// these flags.
		return Typeface.create(StringUtils.isEmpty(family) ? null : family, flags);
	}

	private void apply(TextView view, TextStyle style, Typeface typeface)
	{
		// The view's current color is handed to parseColor as the fallback value.
		view.setTextColor(UiUtils.parseColor(style.getProperty("color"), view.getCurrentTextColor()));
		// Sizes such as "18px", "14pt" or "16" are taken as sp.
		String size = style.getProperty("font-size").replaceAll("[^0-9.]", "");
		// A size with no digits left, such as "large", leaves the text size unchanged.
		if (StringUtils.isNotEmpty(size))
		{
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(size));
		}
		view.setTypeface(typeface);
		// The toolbar texts fill the bar's height; their text sits in its middle.
		view.setGravity(Gravity.CENTER_VERTICAL);
	}

	public void applyStyle(AppInfo library, TextView view, String location, Context context)
	{
		TextStyle style = getStyle(library, location);
		apply(view, style, getTypeface(style));
	}

	public void applyStyle(AppInfo library, TextView view, TextStyle style, Context context)
	{
		apply(view, style, getTypeface(style));
	}

	public void applyStyle(AppInfo library, TextView view, String location, Typeface typeface)
	{
		apply(view, getStyle(library, location), typeface);
	}

	public Typeface getTypeface(Context context, AppInfo library, String location)
	{
		return getTypeface(getStyle(library, location));
	}
}
