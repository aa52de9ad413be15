/*
 * Wraps one Reference as a History entry; the reference is set once in the constructor.
 */
package org.renvaren.app.lib.scripture.history;

import org.renvaren.app.lib.scripture.model.Reference;

public class HistoryItem
{
	private Reference reference;

	public HistoryItem(Reference reference)
	{
		this.reference = reference;
	}

	public Reference getReference()
	{
		return reference;
	}
}
