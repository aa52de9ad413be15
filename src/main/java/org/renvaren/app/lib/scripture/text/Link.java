/*
 * Holds the reference of a clicked link, which is set once at construction and never replaced.
 */
package org.renvaren.app.lib.scripture.text;

import org.renvaren.app.lib.scripture.model.Reference;

// A link clicked in the text, with the reference it points at.
public class Link
{
	private final Reference reference;

	public Link(Reference reference)
	{
		this.reference = reference;
	}

	public Reference getReference()
	{
		return reference;
	}
}
