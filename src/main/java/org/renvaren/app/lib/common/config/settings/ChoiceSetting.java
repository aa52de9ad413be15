/*
 * Values and labels sit in two lists that are always filled together, so one index names the same
 * choice in both. The current value is a plain string, matched against the values only when an
 * index is asked for.
 */
package org.renvaren.app.lib.common.config.settings;

import java.util.ArrayList;
import java.util.List;

// A setting with a list of choices: each choice has a value (stored) and a label (shown).
public class ChoiceSetting
{
	private String key;
	private String title = "";
	private String value = "";
	private final List<String> values = new ArrayList<String>();
	private final List<String> labels = new ArrayList<String>();

	public ChoiceSetting(String key)
	{
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void addChoice(String value, String label)
	{
		values.add(value);
		labels.add(label);
	}

	public List<String> getValues()
	{
		return values;
	}

	public List<String> getLabels()
	{
		return labels;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getSelectedIndex()
	{
		// Gives -1 when the value is not among the values, e.g. for the initial empty value.
		return values.indexOf(value);
	}
}
