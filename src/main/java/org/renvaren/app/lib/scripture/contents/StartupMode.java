/*
 * Whether the app starts on the contents or at the previous reference.
 */
package org.renvaren.app.lib.scripture.contents;

public enum StartupMode
{
	SHOW_CONTENTS, GO_TO_PREVIOUS_REFERENCE
}
