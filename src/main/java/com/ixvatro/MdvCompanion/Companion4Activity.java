package com.ixvatro.MdvCompanion;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import com.ixvatro.MdvCompanion.fragments.LinesFragment2;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.MdvCompanion.fragments.TripFragment;
import com.ixvatro.MdvCompanion.ui.SidebarAdapter;
import com.ixvatro.MdvCompanion.ui.SidebarItem;
import com.ixvatro.MdvCompanion.ui.SidebarMenuItem;
import com.ixvatro.common.commands.Command;

import java.util.HashMap;

/**
 * The 4.x main activity. It is the 3.x sidebar activity with the 4.x trip and lines pages in the
 * sidebar; the 3.x pages they replace stay reachable by their tags.
 */
public class Companion4Activity extends Companion3SidebarActivity {

	static {
		TAG_STARTUP_FRAGMENT = TripFragment.TAB_TAG;
	}

	/** Pages shown by tag that have no sidebar entry. */
	private final HashMap<String, MdvFragment> pages = new HashMap<String, MdvFragment>();

	@Override
	protected void initSidebarItems(SidebarAdapter sidebarAdapter) {
		super.initSidebarItems(sidebarAdapter);
		for (int i = 0; i < sidebarAdapter.getCount(); i++) {
			SidebarItem item = sidebarAdapter.getItem(i);
			if (item instanceof SidebarMenuItem && ((SidebarMenuItem) item).getFragment() != null) {
				SidebarMenuItem menuItem = (SidebarMenuItem) item;
				String tag = menuItem.getFragment().getSectionTag();
				if ("trips".equals(tag)) {
					pages.put(tag, menuItem.getFragment());
					menuItem.setFragment(new TripFragment(this));
				}
				else if ("lines".equals(tag)) {
					pages.put(tag, menuItem.getFragment());
					menuItem.setFragment(new LinesFragment2(this));
				}
			}
		}
	}

	@Override
	public void showFragment(String tag, boolean hideSidebarIcon) {
		MdvFragment page = pages.get(tag);
		if (page != null) {
			showFragment(page, hideSidebarIcon, false);
		}
		else {
			super.showFragment(tag, hideSidebarIcon);
		}
	}

	@Override
	public void onCommandTriggered(MdvFragment source, Command cmd) {
		if (cmd.getCommand().equals(MdvFragment.COMMAND_CHANGE_DRAWER_ICON)) {
			sidebarToggle.setDrawerIndicatorEnabled(!(Boolean) cmd.getParameter(MdvFragment.PARAMETER_ADDITIONAL_BOOL));
		}
		else {
			super.onCommandTriggered(source, cmd);
		}
	}

	/**
	 * True while a spoken-feedback service (such as TalkBack) explores the screen by touch.
	 */
	public boolean isAccesibilityModeOn() {
		AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
		return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
	}
}
