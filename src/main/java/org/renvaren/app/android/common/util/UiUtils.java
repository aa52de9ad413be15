/*
 * Parses colours with a fallback, converts dp to pixels using the display density, and builds
 * padded vertical LinearLayouts.
 */
package org.renvaren.app.android.common.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;

public final class UiUtils
{
	// The default is returned for an empty or unknown colour.
	public static int parseColor(String color, int defaultColor)
	{
		try
		{
			// trim lets " #ff0000 " parse. An unknown colour throws IllegalArgumentException and a
			// null colour throws NullPointerException; the catch turns both into the default.
			return Color.parseColor(color.trim());
		}
		catch (RuntimeException e)
		{
			return defaultColor;
		}
	}

	public static ColorDrawable createColorDrawable(String color, int defaultColor)
	{
		return new ColorDrawable(parseColor(color, defaultColor));
	}

	public static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int dpToPx(Context context, int dp)
	{
		// The value is rounded after scaling: 16 dp at density 2.75 is 44 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	// A padded vertical column of the given views, the body of the small screens.
	public static LinearLayout createColumn(Context context, View... views)
	{
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		// The 16 dp padding is applied on all four sides, so the pixel amount depends on the
		// screen density.
		int padding = dpToPx(context, 16);
		column.setPadding(padding, padding, padding, padding);
		for (View view : views)
		{
			column.addView(view);
		}
		return column;
	}
}
