/*
 * Static string helpers used across the lib: emptiness checks, splitting, lenient integer parsing,
 * path and prefix cutting, and HTML escaping.
 */
package org.renvaren.app.lib.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class StringUtils
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s)
	{
		return !isEmpty(s);
	}

	// Trimmed, non-empty parts.
	public static List<String> split(String s, char sep)
	{
		List<String> parts = new ArrayList<String>();
		if (s != null)
		{
			// The separator is quoted so "." or "|" split literally; "a, ,b" with ',' gives [a,
			// b].
			for (String part : s.split(Pattern.quote(String.valueOf(sep))))
			{
				if (part.trim().length() > 0)
				{
					parts.add(part.trim());
				}
			}
		}
		return parts;
	}

	// 0 for text that is not a number.
	public static int parseInt(String s)
	{
		try
		{
			// Null input throws inside the try and, like " x ", yields 0; " 12 " yields 12.
			return Integer.parseInt(s.trim());
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	public static String getFileName(String path)
	{
		// With no separator lastIndexOf gives -1 and the whole path is kept; "img/a.png" gives
		// "a.png".
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	public static String left(String s, int n)
	{
		return s.substring(0, Math.max(0, Math.min(n, s.length())));
	}

	public static String escapeHtml(String s)
	{
		// "&" is replaced first so the entities added later are not escaped twice.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
