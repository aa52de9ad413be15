/*
 * The immutable outcome of a check: whether it passed, and a message, both fixed at construction.
 */
package org.renvaren.app.lib.scripture.validation;

public class ValidationResult
{
	private final boolean valid;
	private final String message;

	public ValidationResult(boolean valid, String message)
	{
		this.valid = valid;
		this.message = message;
	}

	public boolean isValid()
	{
		return valid;
	}

	public String getMessage()
	{
		return message;
	}
}
