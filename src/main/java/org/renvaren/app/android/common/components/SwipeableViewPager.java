/*
 * A ViewPager whose swiping between pages can be switched off through setSwipeable. It also passes
 * every size change to an optional SizeChangedListener once its own handling is done.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

public class SwipeableViewPager extends ViewPager {
	private boolean swipeable = true;
	private SizeChangedListener sizeChangedListener = null;
	
    public SwipeableViewPager(Context context) {
        super(context);
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    	// The listener hears of the new size only after the superclass has handled it.
    	super.onSizeChanged(w, h, oldw, oldh);

    	if (sizeChangedListener != null) {
    		sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
    	}
    }

    /**
     * When swipeable is false the superclass is never asked, so the pager never takes a drag away
     * from its children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only allow swiping between pages when swipeable
        return swipeable && super.onInterceptTouchEvent(event);
    }
    
    public void setSwipeable(boolean swipeable) {
    	this.swipeable = swipeable;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

	public void setSizeChangedListener(SizeChangedListener listener) {
		this.sizeChangedListener = listener;
	}
	
	/**
	 * Lets callers react to the pager's new width and height, with the old values for comparison.
	 */
	public interface SizeChangedListener {
		public void onSizeChanged(int w, int h, int oldw, int oldh);
	}
}
