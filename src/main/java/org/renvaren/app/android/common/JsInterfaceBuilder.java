package org.renvaren.app.android.common;

/**
 * Base of the app's factory for the object that page script reaches through the JavaScript bridge.
 */
public abstract class JsInterfaceBuilder
{
}
