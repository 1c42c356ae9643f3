package com.ixvatro.MdvCompanion.ui;

/**
 * The sidebar row that shows the SidebarTilesView (home, work and messages tiles). The adapter
 * creates the view; this item hands the sidebar's opening and closing on to it.
 */
public class SidebarTilesItem extends SidebarItem {

	private boolean dummyItem;
	private SidebarTilesView view;

	public void setDummyItem(boolean dummyItem) {
		this.dummyItem = dummyItem;
	}

	public SidebarTilesView getView() {
		return view;
	}

	public void setView(SidebarTilesView view) {
		this.view = view;
	}

	@Override
	public void onSidebarOpened() {
		if (view != null) {
			view.onSidebarOpened();
		}
	}

	@Override
	public void onSidebarClosed() {
		if (view != null) {
			view.onSidebarClosed();
		}
	}
}
