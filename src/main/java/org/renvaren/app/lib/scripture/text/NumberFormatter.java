/*
 * Keeps one digit string and uses it to rewrite the ASCII digits of a number string.
 */
package org.renvaren.app.lib.scripture.text;

// Writes numbers with the collection's digits (ten characters for 0-9); no digits leaves them as they are.
public class NumberFormatter
{
	private String digits = "";

	public void setDigits(String digits)
	{
		this.digits = digits;
	}

	public String format(String number)
	{
		// Any length other than ten, including the empty default, returns the input unchanged.
		if (digits.length() != 10)
		{
			return number;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : number.toCharArray())
		{
			// Each ASCII digit picks the character at its own value, so "12" becomes
			// digits.charAt(1) followed by charAt(2); other characters pass through unchanged.
			sb.append(c >= '0' && c <= '9' ? digits.charAt(c - '0') : c);
		}
		return sb.toString();
	}
}
