/*
 * A Config whose no-argument isEnabled always reports false, whatever values it stores.
 */
package org.renvaren.app.lib.common.config;

import org.renvaren.app.lib.common.data.Config;

// Settings shared with other apps of the same publisher; app.xml enables none.
public class SharedSettings extends Config
{
	public boolean isEnabled()
	{
		return false;
	}
}
