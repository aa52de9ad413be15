/*
 * Contract for objects notified through a single onFinish call.
 */
package org.renvaren.app.android.common.components;

public interface Finishable {
	public void onFinish();
}
