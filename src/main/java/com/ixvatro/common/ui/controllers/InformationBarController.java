/*
 * Ties the bar's visibility to its children: adding or removing a message view runs on the UI
 * thread, then the bar is shown while it has any child and set GONE when it has none. Until
 * setView supplies the bar, add and remove do nothing.
 */
package com.ixvatro.common.ui.controllers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows message views (banners) stacked in the information bar; the bar is hidden while it holds
 * none.
 */
public class InformationBarController {

	private final Activity activity;
	private ViewGroup bar;

	public InformationBarController(Activity activity) {
		this.activity = activity;
	}

	public void setView(View view) {
		this.bar = (ViewGroup) view;
		updateVisibility();
	}

	public void addMessage(final View message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A view that already has a parent is skipped, because addView would throw for it.
				if (bar != null && message.getParent() == null) {
					bar.addView(message);
					updateVisibility();
				}
			}
		});
	}

	public void removeMessage(final View message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bar != null) {
					bar.removeView(message);
					updateVisibility();
				}
			}
		});
	}

	private void updateVisibility() {
		if (bar != null)
			bar.setVisibility(bar.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}
}
