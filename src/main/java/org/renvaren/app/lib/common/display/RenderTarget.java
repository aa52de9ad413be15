/*
 * The one render target, APP, that the page renderers take.
 */
package org.renvaren.app.lib.common.display;

public enum RenderTarget
{
	APP
}
