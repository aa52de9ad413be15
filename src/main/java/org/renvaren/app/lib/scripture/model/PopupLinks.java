/*
 * Collects links in four separate lists. Each add method appends an item and returns its position,
 * and each getter maps a position back to the item, with null when the position is out of range.
 * The lists only grow, so a position stays valid for the whole life of the object.
 */
package org.renvaren.app.lib.scripture.model;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.scripture.annotation.Annotation;

// The links of one page or popup, by kind; the HTML links "fn:I", "xr:I", "note:I", "img:I" index these lists.
public class PopupLinks
{
	private final List<LinkTarget> footnotes = new ArrayList<LinkTarget>();
	private final List<LinkTarget> references = new ArrayList<LinkTarget>();
	private final List<LinkEntry> entries = new ArrayList<LinkEntry>();
	private final List<String> images = new ArrayList<String>();

	public int addFootnote(LinkTarget target)
	{
		footnotes.add(target);
		// The position of the item just added: the first footnote gives 0 and the third gives 2.
		return footnotes.size() - 1;
	}

	public int addReference(LinkTarget target)
	{
		references.add(target);
		return references.size() - 1;
	}

	public int addEntry(LinkEntry entry)
	{
		entries.add(entry);
		return entries.size() - 1;
	}

	public int addImage(String path)
	{
		images.add(path);
		return images.size() - 1;
	}

	public void addAnnotation(Annotation annotation)
	{
		// Wraps the annotation's text and reference as an entry. Unlike addEntry, it does not
		// return the new position.
		addEntry(new LinkEntry(annotation.getText(), annotation.getReference()));
	}

	public LinkTarget getFootnoteTarget(int position)
	{
		return get(footnotes, position);
	}

	public LinkTarget getReferenceTarget(int position)
	{
		return get(references, position);
	}

	public LinkEntry getEntry(int position)
	{
		return get(entries, position);
	}

	// The asset path of the picture, e.g. "illustrations/boat.png".
	public String getImage(int index)
	{
		return get(images, index);
	}

	private static <T> T get(List<T> list, int i)
	{
		// The shared bounds check: a negative or too-large position gives null.
		return i >= 0 && i < list.size() ? list.get(i) : null;
	}
}
