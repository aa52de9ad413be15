/*
 * Contract for objects that can be returned to their initial state.
 */
package org.renvaren.app.android.common.components;

public interface Resettable {
	public void reset();
}
