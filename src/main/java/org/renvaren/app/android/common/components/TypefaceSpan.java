/*
 * Applies the same typeface while measuring and while drawing, so the space laid out for the text
 * matches the glyphs drawn. It also turns on subpixel text positioning.
 */
package org.renvaren.app.android.common.components;

import android.graphics.Paint;
import android.support.v4.util.LruCache;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/** Renders a text span with a custom typeface. */
public class TypefaceSpan extends MetricAffectingSpan {
	private Typeface typeface;
	/**
	 * Static, so every span shares it; it holds at most 12 entries.
	 */
	private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(12);

	public TypefaceSpan(Typeface typeface) {
		this.typeface = typeface;
	}
	
	private void applyTypeface(TextPaint paint) {
	   paint.setTypeface(typeface);
	   // The OR keeps whatever flags the paint already had.
	   paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		applyTypeface(tp);
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		applyTypeface(p);
	}
}
