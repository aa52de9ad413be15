/*
 * Three kinds of resource content: JavaScript, CSS and HTML.
 */
package org.renvaren.app.lib.common.data;

public enum ResourceType
{
	JAVASCRIPT, CSS, HTML
}
