/*
 * Process-wide table of UI strings held by the one enum constant; put stores text under a key and
 * translate reads it back.
 */
package org.renvaren.app.lib.common.util;

import java.util.HashMap;
import java.util.Map;

public enum StringTranslator
{
	INSTANCE;

	private final Map<String, String> strings = new HashMap<String, String>();

	// The UI string for a key; an untranslated key is returned as it is.
	public String translate(String key)
	{
		String text = strings.get(key);
		return text != null ? text : key;
	}

	public void put(String key, String text)
	{
		strings.put(key, text);
	}
}
