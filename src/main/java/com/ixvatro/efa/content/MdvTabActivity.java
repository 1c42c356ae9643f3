/*
 * Builds the screen in code, a bar of icon, title and action area over a content area, then
 * creates the page by reflection and lets it draw into that area. Without a tab extra the page
 * stays null, so each lifecycle forward checks it.
 */
package com.ixvatro.efa.content;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.util.ActionBarController;

/**
 * Hosts a TabableActivity page as a tab: the page whose class the intent extra EXTRA_TAB names is
 * created through onCreateAsTab inside this activity, below an action bar that the page fills
 * through getActionBarController(); the host forwards its onResume/onPause/onDestroy to the page.
 * Choice dialogs answer through DialogResponseListener.
 */
public class MdvTabActivity extends Activity {

	public static final String EXTRA_TAB = "MdvTabActivity.Tab";

	public interface DialogResponseListener {
		public void onItemSelected(String command);

		public void onCancel();
	}

	private ActionBarController actionBarController;
	private TabableActivity page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(this);
		ImageView icon = new ImageView(this);
		// These ids are passed again to ActionBarController below, so a change here must be made
		// in both places.
		icon.setId(R.id.action_bar_icon);
		TextView title = new TextView(this);
		title.setId(R.id.action_bar_title_text);
		LinearLayout actions = new LinearLayout(this);
		actions.setId(R.id.action_bar_action_container);
		bar.addView(icon);
		// Zero width with weight 1 lets the title take all the space left between the icon and the
		// actions.
		bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(actions);
		LinearLayout content = new LinearLayout(this);
		root.addView(bar);
		root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		// Created before the page, so a page that calls getActionBarController() from
		// onCreateAsTab gets a controller and not null.
		actionBarController = new ActionBarController(bar, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container);
		String tab = getIntent().getStringExtra(EXTRA_TAB);
		if (tab != null) {
			try {
				// Needs a no-argument constructor; a class that is not a TabableActivity fails the
				// cast with a ClassCastException, which the catch below does not take.
				page = (TabableActivity) Class.forName(tab).newInstance();
				page.onCreateAsTab(this, content, savedInstanceState);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("no tab page " + tab, e);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (page != null) page.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (page != null) page.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (page != null) page.onDestroy();
	}

	public ActionBarController getActionBarController() {
		return actionBarController;
	}
}
