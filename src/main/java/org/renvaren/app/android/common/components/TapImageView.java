/*
 * Shows an image scaled to the available width, with height kept in proportion to the drawable.
 * Every touch goes through a GestureDetector, which reports single and double taps to one optional
 * OnScreenTapListener.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class TapImageView extends ImageView {
	private Drawable drawable;
	private GestureDetector gestureDetector;
	private OnScreenTapListener tapListener = null;

	
	private class TapImageGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on the down event is what lets the detector receive the rest of the
			// gesture.
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Fires only after the double-tap timeout passes with no second tap, so a double tap
			// never also reports a single tap.
			if (tapListener != null) {
    			tapListener.onSingleTap();
    		}
			return false;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (tapListener != null) {
    			tapListener.onDoubleTap();
    		}
			return true;
		}
	}

	public OnScreenTapListener getOnScreenTapListener() {
		return tapListener;
	}
	
	public TapImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context,new TapImageGestureListener());
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (drawable != null) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Width 1080 with a 400×300 drawable gives 1080*300/400 = 810; integer division drops
            // any fraction.
            int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
            setMeasuredDimension(width, height);
        } else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent motionEvent) {
	  // The superclass touch handling is skipped, so ordinary click listeners on this view are not
	  // triggered from here.
	  return gestureDetector.onTouchEvent(motionEvent);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// Kept for onMeasure; setting null falls back to normal measuring.
		this.drawable = drawable;
		super.setImageDrawable(drawable);
	}

	public void setOnScreenTapListener(OnScreenTapListener listener) {
		this.tapListener = listener;
	}
}
