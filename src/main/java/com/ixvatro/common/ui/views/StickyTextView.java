package com.ixvatro.common.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A label with a sticky text: a text set as not sticky is shown for a while, then the last sticky
 * text comes back.
 */
public class StickyTextView extends TextView {

	static final long NON_STICKY_DURATION = 5000;

	private CharSequence stickyText = null;

	private final Runnable restoreSticky = new Runnable() {
		@Override
		public void run() {
			if (stickyText != null)
				StickyTextView.super.setText(stickyText, BufferType.NORMAL);
		}
	};

	public StickyTextView(Context context) {
		super(context);
	}

	public StickyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setText(CharSequence text, boolean sticky) {
		removeCallbacks(restoreSticky);
		setText(text);
		if (sticky)
			stickyText = text;
		else
			postDelayed(restoreSticky, NON_STICKY_DURATION);
	}

	public void setText(int resId, boolean sticky) {
		setText(getContext().getText(resId), sticky);
	}
}
