/*
 * Immutable text of the contents title.
 */
package org.renvaren.app.lib.scripture.contents;

public class ContentsTitle
{
	private final String text;

	public ContentsTitle(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}
}
