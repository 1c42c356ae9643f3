package com.ixvatro.common.ui.tabs;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.ixvatro.efa.content.MdvTabActivity;

/**
 * An activity that can also be shown as a tab inside an MdvTabActivity; the host creates it
 * through onCreateAsTab and forwards its onResume/onPause/onDestroy, which a page created as a tab
 * (not attached as an activity) takes without Activity's own.
 */
public abstract class TabableActivity extends Activity {

	private boolean created = false;

	public abstract void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup root, Bundle savedInstanceState);

	protected void setCreated(boolean created) {
		this.created = created;
	}

	@Override
	public void onResume() {
		if (!created) super.onResume();
	}

	@Override
	public void onPause() {
		if (!created) super.onPause();
	}

	@Override
	public void onDestroy() {
		if (!created) super.onDestroy();
	}
}
