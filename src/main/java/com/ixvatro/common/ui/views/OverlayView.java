package com.ixvatro.common.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvatro.common.commands.OverlayActionListener;

/**
 * Base of the views that OverlayController stacks; the top one is in front. Overlays report to
 * their OverlayActionListener.
 */
public abstract class OverlayView extends FrameLayout {

	private OverlayActionListener overlayListener;

	public OverlayView(Context context) {
		super(context);
	}

	public OverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract String getLabel();

	/**
	 * @return the view standing for this overlay in the breadcrumbs: its label.
	 */
	public View getBreadcrumbView() {
		TextView tv = new TextView(getContext());
		tv.setText(getLabel());
		return tv;
	}

	public void onComingToFront() {
		if (overlayListener != null)
			overlayListener.onOverlayStateChanged(this);
	}

	public void onGoingInBackground() {
		if (overlayListener != null)
			overlayListener.onOverlayStateChanged(this);
	}

	public OverlayActionListener getOverlayListener() {
		return overlayListener;
	}

	public void setOverlayListener(OverlayActionListener overlayListener) {
		this.overlayListener = overlayListener;
	}
}
