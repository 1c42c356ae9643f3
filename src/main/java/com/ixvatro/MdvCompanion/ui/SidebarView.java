package com.ixvatro.MdvCompanion.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base of the views shown as a row of the sidebar list.
 */
public class SidebarView extends FrameLayout {

	public SidebarView(Context context) {
		super(context);
	}

	public SidebarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SidebarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
