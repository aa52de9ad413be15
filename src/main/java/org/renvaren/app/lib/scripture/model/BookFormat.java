/*
 * Lists the two text formats a book can have: SFM markup or HTML.
 */
package org.renvaren.app.lib.scripture.model;

public enum BookFormat
{
	SFM, HTML
}
