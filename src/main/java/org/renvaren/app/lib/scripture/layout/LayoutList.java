/*
 * Holds the configured layouts in document order, along with the default layout and the selectable
 * flag read from the configuration.
 */
package org.renvaren.app.lib.scripture.layout;

import java.util.ArrayList;

import org.renvaren.app.lib.scripture.display.LayoutType;

public class LayoutList extends ArrayList<Layout>
{
	private Layout defaultLayout;
	private boolean selectable;

	// null when the configuration has no layout of that type.
	public Layout getLayout(LayoutType type)
	{
		// When several layouts share a type, the first one wins.
		for (Layout layout : this)
		{
			if (layout.getType() == type)
			{
				return layout;
			}
		}
		return null;
	}

	public Layout getDefault()
	{
		// With no default set, the first layout is returned; on an empty list get(0) throws
		// IndexOutOfBoundsException.
		return defaultLayout != null ? defaultLayout : get(0);
	}

	public void setDefault(Layout layout)
	{
		defaultLayout = layout;
	}

	// Whether the user may choose the layout.
	public boolean isSelectable()
	{
		return selectable;
	}

	public void setSelectable(boolean selectable)
	{
		this.selectable = selectable;
	}
}
