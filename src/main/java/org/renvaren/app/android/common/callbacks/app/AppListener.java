/*
 * Callbacks from the fragments to their hosting activity for restarting, exiting, refreshing,
 * toggling the editor and a loaded book list.
 */
package org.renvaren.app.android.common.callbacks.app;

public interface AppListener
{
	void onRestartRequested();

	void onExit();

	void onRefresh();

	void onEditorToggled(boolean isChecked);

	void onBookListLoaded();
}
