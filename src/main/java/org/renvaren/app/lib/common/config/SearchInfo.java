/*
 * Holds one search text, empty until set.
 */
package org.renvaren.app.lib.common.config;

public class SearchInfo
{
	private String text = "";

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
}
