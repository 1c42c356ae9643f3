/*
 * Shows an icon as the right compound drawable and runs a Runnable when it is tapped; setAction
 * loads the icon and shows it, and setActionShown toggles it.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An edit field with an action button (an icon at its right end) that runs an action when
 * touched.
 */
public class ExtendedEditText extends EditText {

	private Drawable actionIcon;
	private Runnable action;

	public ExtendedEditText(Context context) {
		super(context);
	}

	public ExtendedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAction(int iconResId, Runnable action) {
		this.actionIcon = getResources().getDrawable(iconResId);
		this.action = action;
		setActionShown(true);
	}

	public void setActionShown(boolean shown) {
		setCompoundDrawablesWithIntrinsicBounds(null, null, shown ? actionIcon : null, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Drawable right = getCompoundDrawables()[2];
		// A touch hits the icon when it lies in the strip of icon width plus right padding at the
		// right edge; such touches are consumed, and the action runs only on ACTION_UP.
		if (right != null && action != null && event.getX() >= getWidth() - getPaddingRight() - right.getIntrinsicWidth()) {
			if (event.getAction() == MotionEvent.ACTION_UP)
				action.run();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
