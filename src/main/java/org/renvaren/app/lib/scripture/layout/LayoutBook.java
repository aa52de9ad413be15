/*
 * Holds one collection id; LayoutBookList creates a new instance on every get.
 */
package org.renvaren.app.lib.scripture.layout;

// One pane of a layout: the code (id) of its collection.
public class LayoutBook
{
	private final String code;

	public LayoutBook(String code)
	{
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}
}
