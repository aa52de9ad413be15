/*
 * Plain mutable holder of the multi-user flag and its PIN, read and set through the accessors; the
 * flag starts false.
 */
package org.renvaren.app.lib.common.security;

// Multi-user mode: when enabled, the user screens are guarded by the PIN.
public class UsersSettings
{
	private boolean enabled;
	private String pin = "";

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getPin()
	{
		return pin;
	}

	public void setPin(String pin)
	{
		this.pin = pin;
	}
}
