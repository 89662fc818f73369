/*
 * Animates a view's height for showing and hiding. collapse saves the view's current width and
 * height as a "width#height" string tag keyed by the view's own ID, shrinks the height to zero and
 * then sets the view GONE. expand reads that tag back and grows the view from 1 px to the saved
 * height, so a view needs a prior collapse before it can be expanded.
 */
package com.obvavio.cclib;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class UiActions {

	private static final int SLOW_FACTOR = 5;

	public static void expand(final View v) {
		// The tag is the "width#height" string written by collapse; without it, split fails.
		String temp = (String)v.getTag(v.getId());
		String tags[] = temp.split("#");
		int initialWidth = Integer.valueOf(tags[0]);
		final int targetHeight = Integer.valueOf(tags[1]);

		v.measure(View.MeasureSpec.makeMeasureSpec(((View)v.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(targetHeight, View.MeasureSpec.EXACTLY));
		final int height = v.getMeasuredHeight();

		// The view starts at 1 px and is made visible, so growth begins from almost nothing.
		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The last frame sets the exact saved height, so integer rounding of intermediate
				// frames cannot leave the view short.
				v.getLayoutParams().height = interpolatedTime == 1 ? targetHeight : (int) (height * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// SLOW_FACTOR ms per dp
		a.setDuration(((int) (height / v.getContext().getResources().getDisplayMetrics().density)) * SLOW_FACTOR);
		// With the duration set above, a 300 px view at density 2.0 is 150 dp and animates for 750
		// ms.
		v.startAnimation(a);
	}

	public static void collapse(final View v) {
		// Saves the size before shrinking so that a later expand can restore it.
		v.setTag(v.getId(), v.getWidth() + "#" + v.getHeight());
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// On the final frame the view is hidden rather than set to height 0.
				if(interpolatedTime == 1){
					v.setVisibility(View.GONE);
				}else{
					ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
					layoutParams.height = initialHeight - (int)(initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// SLOW_FACTOR ms per dp
		a.setDuration(((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density)) * SLOW_FACTOR);
		v.startAnimation(a);
	}
}
