/*
 * Names the three pane layouts and maps each to the string used in the configuration, so
 * fromName("two-pane") gives TWO_PANE.
 */
package org.renvaren.app.lib.scripture.display;

public enum LayoutType
{
	SINGLE_PANE("single-pane"), TWO_PANE("two-pane"), VERSE_BY_VERSE("verse-by-verse");

	private final String name;

	LayoutType(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	// Unknown names give SINGLE_PANE.
	public static LayoutType fromName(String name)
	{
		for (LayoutType type : values())
		{
			// With name null, equals is false for every constant, so null also falls through to
			// SINGLE_PANE.
			if (type.name.equals(name))
			{
				return type;
			}
		}
		return SINGLE_PANE;
	}
}
