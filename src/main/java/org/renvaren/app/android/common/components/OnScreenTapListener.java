/*
 * Contract for receiving single-tap and double-tap notifications from tap-aware views.
 */
package org.renvaren.app.android.common.components;

public interface OnScreenTapListener {
	public void onSingleTap();
	public void onDoubleTap();
}
