/*
 * A contents screen: a fixed id and title plus its ordered items.
 */
package org.renvaren.app.lib.scripture.contents;

import java.util.ArrayList;
import java.util.List;

public class ContentsScreen
{
	private final String id;
	private final String title;
	private final List<ContentsItem> items = new ArrayList<ContentsItem>();

	public ContentsScreen(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	public String getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public List<ContentsItem> getItems()
	{
		// The live list, so callers fill the screen by adding to it.
		return items;
	}
}
