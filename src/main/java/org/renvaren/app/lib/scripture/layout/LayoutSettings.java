/*
 * Base for both configured layouts and the layouts of contents items. The type is fixed at
 * construction, while the collections list and features config are created once and returned by
 * reference, so callers fill them in place.
 */
package org.renvaren.app.lib.scripture.layout;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.data.Config;
import org.renvaren.app.lib.scripture.display.LayoutType;

// A layout type with the ids of the collections it shows, one per pane, and its features (e.g. "link").
public class LayoutSettings
{
	private final LayoutType type;
	private final List<String> collections = new ArrayList<String>();
	private final Config features = new Config();

	public LayoutSettings(LayoutType type)
	{
		this.type = type;
	}

	public LayoutType getType()
	{
		return type;
	}

	public List<String> getCollections()
	{
		// Returns the live list that Layout's LayoutBookList also wraps.
		return collections;
	}

	public Config getFeatures()
	{
		return features;
	}
}
