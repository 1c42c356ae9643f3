package com.ixvatro.common.hermes.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Vertical container of the HERMES cards: every card gets the preferred height, the last one at
 * least twice that height.
 */
public class TwoViewsWhereBottomViewHasMinDoubleHeightLayout extends LinearLayout {

	private int preferredViewHeight = 0;

	public TwoViewsWhereBottomViewHasMinDoubleHeightLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public TwoViewsWhereBottomViewHasMinDoubleHeightLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setPreferredViewHeight(int preferredViewHeight) {
		this.preferredViewHeight = preferredViewHeight;
		requestLayout();
	}

	/**
	 * @return the height of an expanded (bottom) card.
	 */
	public int getExpandedHeight() {
		return 2 * preferredViewHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int min = i == count - 1 ? getExpandedHeight() : preferredViewHeight;
			child.setMinimumHeight(min);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
