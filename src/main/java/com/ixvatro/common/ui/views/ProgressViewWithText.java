/*
 * Places a small indeterminate progress bar and a text view side by side; afterwards only the text
 * changes, set from a string resource.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small spinning progress indicator with a text beside it.
 */
public class ProgressViewWithText extends LinearLayout {

	private final TextView text;

	public ProgressViewWithText(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
		text = new TextView(context);
		// Ten pixels of left padding keep the text off the spinner.
		text.setPadding(10, 0, 0, 0);
		addView(text);
	}

	public void setText(int resId) {
		text.setText(resId);
	}
}
