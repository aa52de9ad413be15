package org.renvaren.app.lib.scripture.model;

// A note entry in popup text: its text and the verse it belongs to.
public class LinkEntry
{
	private final String text;
	private final Reference reference;

	public LinkEntry(String text, Reference reference)
	{
		this.text = text;
		this.reference = reference;
	}

	public String getText()
	{
		return text;
	}

	public Reference getReference()
	{
		return reference;
	}
}
