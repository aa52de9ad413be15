/*
 * A list of passages whose getByIndex returns null for any index outside 0..size-1, instead of
 * throwing.
 */
package org.renvaren.app.lib.scripture.model;

import java.util.ArrayList;

public class PassageList extends ArrayList<Passage>
{
	public Passage getByIndex(int index)
	{
		return index >= 0 && index < size() ? get(index) : null;
	}
}
