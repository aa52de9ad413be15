package org.renvaren.app.lib.common.config;

import org.renvaren.app.lib.common.data.Config;

// Settings shared with other apps of the same publisher; on when app.xml enables them.
public class SharedSettings extends Config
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
