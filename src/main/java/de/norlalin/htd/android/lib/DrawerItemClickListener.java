/*
 * Maps a tap on a navigation-menu row to navigation in the hosting HTDActivity. Each row is a map
 * whose "action" integer picks the target. Most actions pass a layout id or string resource to
 * navigateTo. A few build a fragment and switch to it directly, sometimes also highlighting a menu
 * entry. After dispatching, the drawer is closed when one was supplied and is open, so the same
 * listener also serves a plain list that has no drawer.
 */
package de.norlalin.htd.android.lib;

import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class DrawerItemClickListener implements ListView.OnItemClickListener
{
	private static final String TAG = DrawerItemClickListener.class.getName();
	private HTDActivity activity;
	private DrawerLayout drawer;
	private ListView drawerList;
	/**
	 * Raw list of HashMap<String, Object> rows, indexed by the clicked position; each row needs a
	 * String "title" and an Integer "action".
	 */
	private ArrayList menuItems = null;

	public DrawerItemClickListener(HTDActivity activity, ArrayList menuItems, DrawerLayout drawer, ListView drawerList)
	{
		this.activity = activity;
		this.drawer = drawer;
		this.drawerList = drawerList;
		this.menuItems = menuItems;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes menuItems directly, so this must be the same list, in the same order,
		// that backs the list's adapter.
		HashMap<String, Object> item = (HashMap<String, Object>) menuItems.get(position);
		String title = (String) item.get("title");
		// Unboxing here throws NullPointerException for a row with no "action" entry.
		int action = (Integer) item.get("action");

		switch (action)
		{
			case 0:
				activity.navigateTo(R.id.btn_Home);
				break;
			case 1:
				activity.navigateTo(R.id.btn_TicketKauf);
				break;
			case 2:
				activity.navigateTo(R.id.btn_Favoriten);
				break;
			case 3:
				activity.navigateTo(R.id.btn_GekaufteTickets);
				break;
			case 4:
				activity.navigateTo(R.id.btn_Indiv);
				break;
			case 5:
				activity.navigateTo(R.id.btn_Auskunft);
				break;
			case 6:
				activity.navigateTo(R.id.btn_Regionen);
				break;
			case 7:
				activity.navigateTo(R.id.btn_Konto);
				break;
			case 8:
				activity.navigateTo(R.id.btn_Mitteilungen);
				break;
			case 9:
				activity.navigateTo(R.id.btn_Hilfe);
				break;
			case 10:
				activity.navigateTo(R.id.btn_ExtRegionen);
				break;
			case 11:
				LinePlanFragment linePlanFragment = new LinePlanFragment();
				activity.switchFragmentAndHighlight(linePlanFragment, R.id.btn_Auskunft);
				break;
			case 12:
				activity.navigateTo(R.string.menu_Facebook);
				break;
			case 13:
				activity.navigateTo(R.string.menu_Twitter);
				break;
			case 14:
				activity.navigateTo(R.id.btn_Mehr);
				break;
			case 15:
				activity.navigateTo(R.id.btn_Finish);
				break;
			case 17:
				ServiceOverviewFragment infoFragment = new ServiceOverviewFragment();
				activity.switchFragment(infoFragment);
				break;
			case 18:
				ChangeServerFragment changeFragment = new ChangeServerFragment();
				activity.switchFragmentAndHighlight(changeFragment, R.string.menu_server_change);
				break;
			default:
				// Any unlisted code, such as 16 or a value above 18, only logs the row title and
				// code; no navigation happens, but the drawer is still closed below.
				Log.e(TAG, "undefined action (" + title + "): " + action);
				break;
		}

		// Close drawer if it is open
		if (drawer != null && drawerList != null)
		{
			if (drawer.isDrawerOpen(drawerList))
			{
				drawer.closeDrawer(drawerList);
			}
		}
	}

}
