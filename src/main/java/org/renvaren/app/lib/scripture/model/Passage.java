/*
 * Pairs a fixed section title with a reference that can be replaced through setReference. This
 * lets the passage's verse range be set after the passage has been created.
 */
package org.renvaren.app.lib.scripture.model;

// A section of a chapter: its heading and its verses (reference verse "first-last").
public class Passage
{
	private final String title;
	private Reference reference;

	public Passage(String title, Reference reference)
	{
		this.title = title;
		this.reference = reference;
	}

	public String getTitle()
	{
		return title;
	}

	public Reference getReference()
	{
		return reference;
	}

	public void setReference(Reference reference)
	{
		this.reference = reference;
	}
}
