package org.renvaren.app.lib.scripture.history;

import java.util.ArrayList;

import org.renvaren.app.lib.scripture.model.Reference;

public class History extends ArrayList<HistoryItem>
{
	// The newest reference comes first; an equal older entry is moved up rather than repeated.
	public void add(Reference reference)
	{
		for (int i = 0; i < size(); i++)
		{
			Reference r = get(i).getReference();
			if (r.getCollectionId().equals(reference.getCollectionId()) && r.toString().equals(reference.toString()))
			{
				remove(i);
				break;
			}
		}
		add(0, new HistoryItem(reference));
	}
}
