/*
 * Holds the contents screens in order, an optional title and the start-up mode, which defaults to
 * showing the contents; screens are found by id.
 */
package org.renvaren.app.lib.scripture.contents;

import java.util.ArrayList;
import java.util.List;

// The contents (home) screens; the first one is the main screen.
public class Contents
{
	private ContentsTitle title;
	private StartupMode startupMode = StartupMode.SHOW_CONTENTS;
	private final List<ContentsScreen> screens = new ArrayList<ContentsScreen>();

	public boolean hasTitle()
	{
		// A title with empty text counts as none.
		return title != null && title.getText().length() > 0;
	}

	public ContentsTitle getTitle()
	{
		return title;
	}

	public void setTitle(ContentsTitle title)
	{
		this.title = title;
	}

	public StartupMode getStartupMode()
	{
		return startupMode;
	}

	public void setStartupMode(StartupMode startupMode)
	{
		this.startupMode = startupMode;
	}

	public List<ContentsScreen> getScreens()
	{
		return screens;
	}

	public ContentsScreen getMainScreen()
	{
		// Null when there are no screens.
		return screens.isEmpty() ? null : screens.get(0);
	}

	public ContentsScreen getScreen(String id)
	{
		for (ContentsScreen screen : screens)
		{
			// The first screen with that id wins; null when none matches.
			if (screen.getId().equals(id))
			{
				return screen;
			}
		}
		return null;
	}
}
