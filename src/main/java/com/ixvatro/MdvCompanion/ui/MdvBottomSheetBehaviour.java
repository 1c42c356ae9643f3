package com.ixvatro.MdvCompanion.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The support library's bottom sheet behaviour (same STATE_ numbers) with two switches: whether
 * the user may drag the sheet, and whether it stops at the half-expanded anchor state (6) between
 * collapsed and expanded.
 */
public class MdvBottomSheetBehaviour<V extends View> extends BottomSheetBehavior<V> {

	public interface BottomSheetCallback {
		void onStateChanged(@NonNull View bottomSheet, int newState);

		void onSlide(@NonNull View bottomSheet, float slideOffset);
	}

	private boolean allowUserDragging = true;

	public MdvBottomSheetBehaviour() {
		super();
	}

	public MdvBottomSheetBehaviour(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressWarnings("unchecked")
	public static <V extends View> MdvBottomSheetBehaviour<V> from(V view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (!(params instanceof CoordinatorLayout.LayoutParams)) {
			throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
		}
		CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
		if (!(behavior instanceof MdvBottomSheetBehaviour)) {
			throw new IllegalArgumentException("The view is not associated with MdvBottomSheetBehaviour");
		}
		return (MdvBottomSheetBehaviour<V>) behavior;
	}

	public void setBottomSheetCallback(final BottomSheetCallback callback) {
		setBottomSheetCallback(callback == null ? null : new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(@NonNull View bottomSheet, int newState) {
				callback.onStateChanged(bottomSheet, newState);
			}

			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset) {
				callback.onSlide(bottomSheet, slideOffset);
			}
		});
	}

	public void setAllowUserDragging(boolean allowUserDragging) {
		this.allowUserDragging = allowUserDragging;
	}

	/**
	 * With the anchor, the sheet also rests half expanded (STATE_HALF_EXPANDED).
	 */
	public void setAnchorEnabled(boolean anchorEnabled) {
		setFitToContents(!anchorEnabled);
	}

	@Override
	public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
		return allowUserDragging && super.onInterceptTouchEvent(parent, child, event);
	}

	@Override
	public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
		return allowUserDragging && super.onTouchEvent(parent, child, event);
	}

	@Override
	public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes, int type) {
		return allowUserDragging && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
	}
}
