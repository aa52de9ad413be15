/*
 * The changeable number and title of one song; the title starts empty and the number starts at 0.
 */
package org.renvaren.app.lib.scripture.model;

public class Song
{
	private int number;
	private String title = "";

	public int getNumber()
	{
		return number;
	}

	public void setNumber(int number)
	{
		this.number = number;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
