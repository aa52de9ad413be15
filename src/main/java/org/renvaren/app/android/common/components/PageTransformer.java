/*
 * Animates ViewPager pages in one of five PageTransformType styles, chosen by a switch in
 * transformPage and changeable at runtime through setTransformType. ViewPager gives each page a
 * position of 0 when centred, -1 one page to the left and 1 one page to the right. Each style maps
 * that position to alpha, X translation, scale or Y rotation. FLOW sets only rotation and FADE
 * sets no scale, so values left by an earlier style stay on the view after switching.
 */
package org.renvaren.app.android.common.components;

import android.annotation.SuppressLint;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.renvaren.app.lib.common.config.PageTransformType;

@SuppressLint("NewApi") public class PageTransformer implements ViewPager.PageTransformer {
	private PageTransformType transformType;
	
	public PageTransformer(PageTransformType transformType) {
		this.transformType = transformType;
	}

	private void applyZoom(View view, float position) {
		float alpha;
		float translationX;
		float scale;

		if (position < -1 || position > 1) {
			scale = 1f;
			translationX = 0;
			alpha = 1f;
		} else {
			float MIN_SCALE = 0.85f;
			// Position -0.1 gives scale 0.9 and alpha (0.05/0.15)*0.5+0.5 ≈ 0.67; once |position|
			// reaches 0.15, the values stay at 0.85 and 0.5.
			scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
			float vertMargin = view.getHeight() * (1 - scale) / 2;
			float horzMargin = view.getWidth() * (1 - scale) / 2;
			// On either side, the shift pulls the shrunken page back toward the centre.
			if (position < 0) {
				translationX = horzMargin - vertMargin / 2;
			} else {
				translationX = -horzMargin + vertMargin / 2;
			}

			alpha = (scale - MIN_SCALE) / (1 - MIN_SCALE) * 0.5f
					+ 0.5f;
		}
		view.setAlpha(alpha);
		view.setTranslationX(translationX);
		view.setScaleX(scale);
		view.setScaleY(scale);
	}

	private void applyDepth(View view, float position) {
		float alpha;
		float translationX;
		float scale;

		// Only a page entering from the right (between 0 and 1) is changed.
		if (position <= 0 || position >= 1) {
			alpha = 1;
			translationX = 0;
			scale = 1;
		} else {
			alpha = (1 - position);
			float MIN_SCALE = 0.75f;
			scale = MIN_SCALE + (1 - MIN_SCALE)
					* (1 - Math.abs(position));
			// Cancels the pager's own slide so the page shrinks and fades in place; position 0.5
			// gives alpha 0.5, scale 0.875 and a shift of minus half a width.
			translationX = view.getWidth() * -position;
		}

		view.setAlpha(alpha);
		view.setTranslationX(translationX);
		view.setScaleX(scale);
		view.setScaleY(scale);
	}

	private void applySlideOver(View view, float position) {
		float alpha;
		float translationX;
		float scale;

		// Only the page leaving to the left (between -1 and 0) is changed.
		if (position >= 0 || position <= -1) {
			alpha = 1;
			translationX = 0;
			scale = 1;
		} else {
			float MIN_SCALE = 0.85f;
			// Position -0.5 gives scale 0.925, alpha 0.5 and a translationX of half the width,
			// which holds the page in place; alpha never drops below 0.35.
			scale = MIN_SCALE + (1 - MIN_SCALE)
					* (Math.abs(Math.abs(position) - 1));
			alpha = Math.max(0.35f, 1 - Math.abs(position));			
			int width = view.getWidth();
			translationX = -width * position;
			if (!(translationX > -width)) {
				translationX = 0;
			}
		}
		view.setAlpha(alpha);
		view.setTranslationX(translationX);
		view.setScaleX(scale);
		view.setScaleY(scale);
	}
	
	private void applyFade(View view, float position) {
		if (position <= -1f || position >= 1f) {
			view.setTranslationX(view.getWidth() * position);
			view.setAlpha(0f);
		} else if (position == 0) {
			view.setTranslationX(view.getWidth() * position);
			view.setAlpha(1f);
		} else {
			// position is between -1.0F & 1.0F
			view.setTranslationX(view.getWidth() * -position);
			view.setAlpha(1f - Math.abs(position));
		}
	}
	
	@Override
	public void transformPage(View view, float position) {
		// A null type throws NullPointerException; a type with no matching case leaves the view
		// unchanged.
		switch (transformType) {
			case ZOOM:
				applyZoom(view, position);
				break;
			case FADE:
				applyFade(view, position);
				break;
			case DEPTH:
				applyDepth(view, position);
				break;
			case FLOW:
				// Position 1 gives -30 degrees and position -1 gives 30.
				view.setRotationY(-30f * position);
				break;
			case SLIDE_OVER:
				applySlideOver(view, position);
				break;
		}
	}
	
	public void setTransformType(PageTransformType transformType) {
		this.transformType = transformType;
	}
}
