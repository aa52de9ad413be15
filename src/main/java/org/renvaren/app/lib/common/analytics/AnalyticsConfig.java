/*
 * Holds a single enabled flag, which is false until it is set.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsConfig
{
	private boolean enabled;

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
