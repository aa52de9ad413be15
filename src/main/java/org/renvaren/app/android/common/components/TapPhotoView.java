/*
 * Adds width-based sizing and single and double tap reporting to the com.a.a.b base. Every touch
 * is passed only to a GestureDetector, which calls one optional OnScreenTapListener.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class TapPhotoView extends com.a.a.b {
	private Drawable drawable;
	private GestureDetector gestureDetector;
	private OnScreenTapListener tapListener = null;

	
	private class TapPhotoGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Claiming the down event keeps the rest of the gesture flowing to the detector.
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Reported only once the double-tap timeout has passed without a second tap.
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
	
	public TapPhotoView(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context,new TapPhotoGestureListener());
	}
	
	@Override
	public void b() {
		super.b();
	}
	
	@Override
	public void c() {
		super.c();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (drawable != null) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Height keeps the drawable's aspect ratio at the offered width: 720 wide with a
            // 200×100 drawable gives 360.
            int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
            setMeasuredDimension(width, height);
        } else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent motionEvent) {
	  // The base class's own touch handling never runs, because every event stops at the detector.
	  return gestureDetector.onTouchEvent(motionEvent);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// Stored before the superclass call, so the next measure pass uses it.
		this.drawable = drawable;
		super.setImageDrawable(drawable);
	}

	public void setOnScreenTapListener(OnScreenTapListener listener) {
		this.tapListener = listener;
	}
}
