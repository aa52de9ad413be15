/*
 * Declares what a reader display component must offer: loading HTML, running JavaScript,
 * scrolling, and reporting its load state, position and scale. It also passes basic view settings
 * through. Events come back through a ReaderEventListener, given either by setListener or together
 * with a script interface object.
 */
package org.renvaren.app.android.common.components;

import android.view.View;
import android.view.ViewGroup;

public interface ReaderView {
    public void reset();
    public void scrollToY(final int y, final boolean animated);
    public void loadHtml(String html);
    public void setListener(ReaderEventListener listener);
    public void addJavascriptInterface(final ReaderEventListener listener, Object object, String interfaceName);
    public void scrollToTop();
    public void evaluateScript(String javascript);
    public void enableJavaScript();
    public boolean isLoaded();
    public void disableZoom();
    public void disableOverScroll();
    public void setupControls();
    public void updateControls();
    public void setTitle(String title);

    /**
     * Most methods from here down share their names and parameter types with android.view.View
     * methods.
     */
    public void setScrollbarFadingEnabled(boolean scrollbarFadingEnabled);
    public void setVisibility(int visibility);
    public void setBackgroundColor(int color);
    public void setOnLongClickListener(View.OnLongClickListener longClickListener);
    public void setOnTouchListener(View.OnTouchListener touchListener);

    public int getMeasuredHeight();
    public int getScrollYPosition();
    public float getScale();
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams);
}
