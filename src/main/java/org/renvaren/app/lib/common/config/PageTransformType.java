/*
 * Page transition styles chosen from configuration names.
 */
package org.renvaren.app.lib.common.config;

public enum PageTransformType
{
	NONE, ZOOM, FADE, DEPTH, FLOW, SLIDE_OVER;

	// Unknown or empty names give NONE.
	public static PageTransformType fromName(String name)
	{
		for (PageTransformType type : values())
		{
			// Underscores become hyphens and case is ignored, so "Slide-Over" gives SLIDE_OVER.
			if (type.name().replace('_', '-').equalsIgnoreCase(name))
			{
				return type;
			}
		}
		return NONE;
	}
}
