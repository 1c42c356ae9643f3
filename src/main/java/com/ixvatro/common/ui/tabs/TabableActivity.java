package com.ixvatro.common.ui.tabs;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.ixvatro.efa.content.MdvTabActivity;

/**
 * An activity that can also be shown as a tab inside an MdvTabActivity; the host creates it
 * through onCreateAsTab.
 */
public abstract class TabableActivity extends Activity {

	private boolean created = false;

	public abstract void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup root, Bundle savedInstanceState);

	public boolean isCreated() {
		return created;
	}

	protected void setCreated(boolean created) {
		this.created = created;
	}
}
