/*
 * Root of the security settings, holding one Users object for its lifetime.
 */
package org.renvaren.app.lib.common.security;

public class Security
{
	private final Users users = new Users();

	public Users getUsers()
	{
		return users;
	}
}
