/*
 * Each frame sets the view's layout width and height by linear interpolation between the two sizes
 * and then asks for a new layout. The view must already have layout parameters.
 */
package com.ixvatro.common.hermes.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the size of a view from one width and height to another.
 */
public class ResizeAnimation extends Animation {

	private final View view;
	private final int fromWidth;
	private final int fromHeight;
	private final int toWidth;
	private final int toHeight;

	public ResizeAnimation(View view, int fromWidth, int fromHeight, int toWidth, int toHeight) {
		this.view = view;
		this.fromWidth = fromWidth;
		this.fromHeight = fromHeight;
		this.toWidth = toWidth;
		this.toHeight = toHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// For example, going from 100 to 300 at interpolated time 0.5 gives 200; the cast drops
		// fractions.
		view.getLayoutParams().width = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
		view.getLayoutParams().height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
