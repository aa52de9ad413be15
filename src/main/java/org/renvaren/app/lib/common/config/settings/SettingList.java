/*
 * A list of ChoiceSettings found by key; getChoice returns the first match, or null when none
 * matches.
 */
package org.renvaren.app.lib.common.config.settings;

import java.util.ArrayList;

public class SettingList extends ArrayList<ChoiceSetting>
{
	public ChoiceSetting getChoice(String key)
	{
		for (ChoiceSetting setting : this)
		{
			if (setting.getKey().equals(key))
			{
				return setting;
			}
		}
		return null;
	}
}
