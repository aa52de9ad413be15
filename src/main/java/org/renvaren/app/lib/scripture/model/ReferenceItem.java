/*
 * Couples a reference with the verse text found there. ScriptureLibrary.search builds one for each
 * matching verse, with the book and chapter already resolved.
 */
package org.renvaren.app.lib.scripture.model;

// A search result: the verse found and its text.
public class ReferenceItem
{
	private final Reference reference;
	private final String text;

	public ReferenceItem(Reference reference, String text)
	{
		this.reference = reference;
		this.text = text;
	}

	public Reference getReference()
	{
		return reference;
	}

	public String getText()
	{
		return text;
	}
}
