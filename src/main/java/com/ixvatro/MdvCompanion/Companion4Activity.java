package com.ixvatro.MdvCompanion;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.accessibility.AccessibilityManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ixvatro.MdvCompanion.fragments.CompanionTicketListFragment;
import com.ixvatro.MdvCompanion.fragments.LinesFragment2;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.MdvCompanion.fragments.NetworkPlansFragment;
import com.ixvatro.MdvCompanion.fragments.OfflineDepartureFragment2;
import com.ixvatro.MdvCompanion.fragments.TripFragment;
import com.ixvatro.MdvCompanion.hermes.HermesInputFragment;
import com.ixvatro.MdvCompanion.notification.CompanionGoogleCloudMessagingManager;
import com.ixvatro.MdvCompanion.notification.CompanionNotificationManager;
import com.ixvatro.MdvCompanion.ui.SidebarAdapter;
import com.ixvatro.MdvCompanion.ui.SidebarItem;
import com.ixvatro.MdvCompanion.ui.SidebarMenuItem;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.socialmedia.fragments.SocialMediaFragment;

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
	public void onCreate(Bundle savedInstanceState) {
		// This flavour shares trips to Twitter and Facebook and has the social-media page.
		isSocialMediaEnabled = true;
		super.onCreate(savedInstanceState);
		if (CompanionAppConfig.getInstance().Custom_PushNotification_Enabled) {
			// The shared push manager is made first, so the device token reaches it; the token
			// comes from Play services, when the device has them.
			CompanionNotificationManager.getInstance(this);
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
				CompanionGoogleCloudMessagingManager.getInstance(this).getDeviceToken(false);
			}
		}
	}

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
		if (AppConfig.getInstance().RemoteConfig != null || !AppConfig.getInstance().NetworkPlans.isEmpty()) {
			sidebarAdapter.add(new SidebarMenuItem("Sidebar.NetworkPlans", ImageHelper.getBitmap(this, "map_tab"), new NetworkPlansFragment(this)));
		}
		if (AppConfig.getInstance().HERMES_Support_Enabled) {
			sidebarAdapter.add(new SidebarMenuItem("Sidebar.Hermes", ImageHelper.getBitmap(this, "trips_tab"), new HermesInputFragment(this)));
		}
		if (AppConfig.getInstance().Offline_Datadir != null) {
			sidebarAdapter.add(new SidebarMenuItem("Sidebar.OfflineDepartures", ImageHelper.getBitmap(this, "departures_tab"), new OfflineDepartureFragment2(this)));
		}
		if (isSocialMediaEnabled) {
			sidebarAdapter.add(new SidebarMenuItem("Sidebar.SocialMedia", ImageHelper.getBitmap(this, "ic_facebook"), new SocialMediaFragment(this)));
		}
	}

	/**
	 * The offline departures first show their disclaimer, until the user has answered it.
	 */
	@Override
	protected void showFragment(MdvFragment fragment, boolean hideSideBarIcon, boolean clearBackStack, boolean addToBackStack) {
		super.showFragment(fragment, hideSideBarIcon, clearBackStack, addToBackStack);
		if (fragment instanceof OfflineDepartureFragment2 && ProfileManager.getInstance().getAppPreference("Offline.Departures.Enabled") == null) {
			showDialog(OFFLINE_DEPARTURES_DISCLAIMER_DIALOG_ID);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String[] backends = AppConfig.getInstance().Ticketing_Backends;
		if (backends != null && backends.length > 0) {
			menu.add(Menu.NONE, MENU_ITEM_TICKETS, Menu.NONE, I18n.get("Tickets"));
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ITEM_TICKETS) {
			showEOSTicketing();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the ticketing of the configured back end: the HTD library (after the choice of the
	 * traffic network) or the ticket shop page.
	 */
	@Override
	protected void showEOSTicketing() {
		String[] backends = AppConfig.getInstance().Ticketing_Backends;
		if (backends == null || backends.length == 0) {
			return;
		}
		if ("HandyTicketDELib".equalsIgnoreCase(backends[0])) {
			String network = ProfileManager.getInstance().getAppPreference("Ticketing.HandyTicketDE.UserSelectedTrafficNetwork");
			if (network != null) {
				showHTDLibTicketing(Integer.parseInt(network));
			}
			else {
				showHTDTrafficNetworkSelectionDialog();
			}
		}
		else {
			showFragment(new CompanionTicketListFragment(this), true, false, true);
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
