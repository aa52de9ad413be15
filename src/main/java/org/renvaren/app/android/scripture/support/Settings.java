package org.renvaren.app.android.scripture.support;

/**
 * The app's settings holder. The values themselves live in the library configuration, which
 * ScriptureSession.loadSettings fills from the preferences.
 */
public class Settings
{
}
