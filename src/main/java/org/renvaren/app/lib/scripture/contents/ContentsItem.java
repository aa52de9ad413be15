/*
 * Mutable contents entry whose title is fixed at construction; the has checks tell whether it
 * carries a reference, a layout or a screen id.
 */
package org.renvaren.app.lib.scripture.contents;

import org.renvaren.app.lib.scripture.layout.LayoutSettings;
import org.renvaren.app.lib.scripture.model.Reference;

// A contents entry: it opens a reference (optionally in its own layout) or another contents screen.
public class ContentsItem
{
	private final String title;
	private String subtitle = "";
	private Reference reference;
	private LayoutSettings layout;
	/**
	 * Empty means the entry opens no screen; hasScreen tests only the length.
	 */
	private String screenId = "";

	public ContentsItem(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	public String getSubtitle()
	{
		return subtitle;
	}

	public void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;
	}

	public boolean hasReference()
	{
		// A null reference means the entry opens no passage.
		return reference != null;
	}

	public Reference getReference()
	{
		return reference;
	}

	public void setReference(Reference reference)
	{
		this.reference = reference;
	}

	public boolean hasLayout()
	{
		return layout != null;
	}

	public LayoutSettings getLayout()
	{
		return layout;
	}

	public void setLayout(LayoutSettings layout)
	{
		this.layout = layout;
	}

	public boolean hasScreen()
	{
		return screenId.length() > 0;
	}

	public String getScreenId()
	{
		return screenId;
	}

	public void setScreenId(String screenId)
	{
		this.screenId = screenId;
	}
}
