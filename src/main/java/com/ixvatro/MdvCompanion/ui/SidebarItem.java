package com.ixvatro.MdvCompanion.ui;

/**
 * An entry of the sidebar list; the activity tells every entry when the sidebar opens and closes.
 */
public abstract class SidebarItem {

	public void onSidebarOpened() {
	}

	public void onSidebarClosed() {
	}
}
