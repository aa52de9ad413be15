/*
 * Makes every scroll started on this Scroller run for its own duration, set through setDuration,
 * in place of whatever duration the caller asks for.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class DurationScroller extends Scroller {

	/**
	 * Read once per instance at construction, so a later change only affects scrollers created
	 * afterwards; 250 ms unless changed.
	 */
	public static int defaultDuration = 250;
	private int duration = defaultDuration;

	public DurationScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public void setDuration(int time) {
		duration = time;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// Ignore received duration, use fixed one instead
		super.startScroll(startX, startY, dx, dy, this.duration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, duration);
	}
}
