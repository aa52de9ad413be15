/*
 * Contract for objects asked to reload through a single onReload call.
 */
package org.renvaren.app.android.common.components;

public interface ReloadListener {
	public void onReload();
}
