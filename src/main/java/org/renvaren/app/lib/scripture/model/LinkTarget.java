/*
 * An immutable pair of popup text and an optional reference; getReference is null for a footnote.
 * Both fields are final, so a target never changes once it is built.
 */
package org.renvaren.app.lib.scripture.model;

// A footnote (reference null) or a cross-reference: the popup text and, for a reference, its target.
public class LinkTarget
{
	private final String text;
	private final Reference reference;

	public LinkTarget(String text, Reference reference)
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
