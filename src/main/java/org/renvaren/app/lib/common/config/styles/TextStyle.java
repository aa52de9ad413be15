/*
 * Stores one selector's properties in the order they are first set.
 */
package org.renvaren.app.lib.common.config.styles;

import java.util.LinkedHashMap;
import java.util.Map;

// CSS-like properties of one selector, e.g. color, font-size, font-weight, background-color.
public class TextStyle
{
	private final String selector;
	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	public TextStyle(String selector)
	{
		this.selector = selector;
	}

	public String getSelector()
	{
		return selector;
	}

	public String getProperty(String name)
	{
		String value = properties.get(name);
		// A missing property reads as "" rather than null, so it looks the same as an empty one.
		return value != null ? value : "";
	}

	public void setProperty(String name, String value)
	{
		// Setting an existing name replaces its value in place.
		properties.put(name, value);
	}

	public Map<String, String> getProperties()
	{
		return properties;
	}
}
