package org.renvaren.app.lib.scripture.text;

import org.renvaren.app.lib.scripture.model.Reference;

// A link clicked in the text: its target (the link id after the scheme) and, for a scripture link, the reference.
public class Link
{
	private final String target;
	private final Reference reference;

	public Link(String target, Reference reference)
	{
		this.target = target;
		this.reference = reference;
	}

	public String getTarget()
	{
		return target;
	}

	public Reference getReference()
	{
		return reference;
	}
}
