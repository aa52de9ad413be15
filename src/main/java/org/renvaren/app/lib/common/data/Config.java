/*
 * Everything is stored as text: setters format values with String.valueOf, and getters parse them
 * back.
 */
package org.renvaren.app.lib.common.data;

import java.util.HashMap;
import java.util.Map;

// String key/value store; typed accessors parse the stored text. Missing keys give "", false, 0.
public class Config
{
	private final Map<String, String> values = new HashMap<String, String>();

	public String getString(String key)
	{
		String value = values.get(key);
		return value != null ? value : "";
	}

	public void setString(String key, String value)
	{
		values.put(key, value);
	}

	public boolean getBoolean(String key)
	{
		String value = getString(key);
		// Only the exact lower-case words true, yes and on count, so "True" or "1" read as false.
		return value.equals("true") || value.equals("yes") || value.equals("on");
	}

	public void setBoolean(String key, boolean value)
	{
		setString(key, String.valueOf(value));
	}

	public int getInt(String key)
	{
		try
		{
			// Spaces are trimmed first, so " 12 " reads as 12; text that is not an integer, ""
			// included, gives 0.
			return Integer.parseInt(getString(key).trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public void setInt(String key, int value)
	{
		setString(key, String.valueOf(value));
	}

	public float getValue(String key)
	{
		try
		{
			// Parses as a float, the counterpart of setFloat; text that cannot be parsed gives 0.
			return Float.parseFloat(getString(key).trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public void setFloat(String key, float value)
	{
		setString(key, String.valueOf(value));
	}

	public boolean hasFeature(String key)
	{
		// Reads the key exactly as getBoolean does; isEnabled below does the same.
		return getBoolean(key);
	}

	public boolean isEnabled(String key)
	{
		return getBoolean(key);
	}
}
