/*
 * Reads and writes straight through to the given id list, so changes on either side show in the
 * other. get builds a new LayoutBook on each call.
 */
package org.renvaren.app.lib.scripture.layout;

import java.util.AbstractList;
import java.util.List;

// A view of a layout's collection ids as LayoutBook items.
public class LayoutBookList extends AbstractList<LayoutBook>
{
	private final List<String> codes;

	public LayoutBookList(List<String> codes)
	{
		this.codes = codes;
	}

	@Override
	public LayoutBook get(int index)
	{
		return new LayoutBook(codes.get(index));
	}

	@Override
	public int size()
	{
		return codes.size();
	}

	@Override
	public void clear()
	{
		codes.clear();
	}

	/**
	 * AbstractList's add throws UnsupportedOperationException, so ids are appended through this
	 * method instead.
	 */
	public void addBook(String code)
	{
		codes.add(code);
	}
}
