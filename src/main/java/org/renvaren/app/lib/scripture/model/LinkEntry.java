/*
 * Carries the same text-and-reference pair as LinkTarget, as its own type so that entries sit in a
 * list of their own.
 */
package org.renvaren.app.lib.scripture.model;

// A note entry in popup text: its text and the verse it belongs to.
public class LinkEntry extends LinkTarget
{
	public LinkEntry(String text, Reference reference)
	{
		super(text, reference);
	}
}
