/*
 * Contract for receiving the new and old scroll offsets of an ObservableScrollView.
 */
package org.renvaren.app.android.common.components;

public interface ScrollViewListener {
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
