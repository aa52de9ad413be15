/*
 * Holds the one UsersSettings object, created with Users and never replaced.
 */
package org.renvaren.app.lib.common.security;

public class Users
{
	private final UsersSettings settings = new UsersSettings();

	public UsersSettings getSettings()
	{
		return settings;
	}
}
