/*
 * Reports every scroll offset change of a ScrollView, with both new and old offsets, to a single
 * optional ScrollViewListener.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
	private ScrollViewListener scrollListener = null;
	
    public ObservableScrollView(Context context) {
       super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
       super(context, attrs, defStyle);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
       super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
       // The listener hears of the change only after the superclass has handled it.
       super.onScrollChanged(x, y, oldx, oldy);
       if (scrollListener != null) {
    	   scrollListener.onScrollChanged(this, x, y, oldx, oldy);
       }
    }
    
    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setScrollViewListener(ScrollViewListener listener) {
    	scrollListener = listener;
    }
}
