/*
 * Backs the sidebar ListView with SidebarItems appended through add, each addition refreshing the
 * list. A SidebarTilesItem is drawn by a SidebarTilesView that is built once and kept in the item.
 * Every other item is taken as a SidebarMenuItem and drawn as a TextView with its translated label
 * and optional icon. The fragment controller must be set before the tiles row is first drawn.
 */
package com.ixvatro.MdvCompanion.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.template.Settings;

import java.util.ArrayList;

/**
 * The sidebar list: the tiles row (when the tiles view is used) and one row per page. The tiles
 * row gets its SidebarTilesView here, wired to the fragment controller; its settings button opens
 * the settings.
 */
public class SidebarAdapter extends BaseAdapter {

	private final Context context;
	private final boolean hasTilesView;
	private final ArrayList<SidebarItem> items = new ArrayList<SidebarItem>();
	/**
	 * Passed to the tiles view only when getView builds it, so setting it later does not reach a
	 * tiles view that already exists.
	 */
	private MdvFragment.AppFragmentController appFragmentController;

	public SidebarAdapter(Context context, boolean useTilesView) {
		this.context = context;
		this.hasTilesView = useTilesView;
	}

	public void add(SidebarItem item) {
		items.add(item);
		notifyDataSetChanged();
	}

	public void setAppFragmentController(MdvFragment.AppFragmentController appFragmentController) {
		this.appFragmentController = appFragmentController;
	}

	public boolean isHasTilesView() {
		return hasTilesView;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public SidebarItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// add only appends, so a row's position, and with it its ID, stays the same.
		return position;
	}

	/**
	 * The menu item whose page has the given section tag, or null.
	 */
	public SidebarItem getItemByTag(String tag) {
		for (SidebarItem item : items) {
			if (item instanceof SidebarMenuItem) {
				MdvFragment fragment = ((SidebarMenuItem) item).getFragment();
				// Entries without a fragment are skipped, and the first match wins. The tag must
				// not be null, since equals is called on it.
				if (fragment != null && tag.equals(fragment.getSectionTag())) {
					return item;
				}
			}
		}
		return null;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values of getItemViewType, so the list recycles a menu row only into
		// a menu row and never hands the tiles row a TextView.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position) instanceof SidebarTilesItem ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SidebarItem item = getItem(position);
		if (item instanceof SidebarTilesItem) {
			SidebarTilesItem tilesItem = (SidebarTilesItem) item;
			// Built once and cached in the item, with convertView ignored. Later calls return the
			// same view, so its state survives scrolling and the item can forward the sidebar's
			// opening and closing to it.
			if (tilesItem.getView() == null) {
				SidebarTilesView tilesView = new SidebarTilesView(context);
				tilesView.setAppFragmentController(appFragmentController);
				tilesView.setSidebarTileViewListener(new SidebarTilesView.SidebarTileViewListener() {
					@Override
					public void tileViewSettingsClicked() {
						context.startActivity(new Intent(context, Settings.class));
					}
				});
				tilesItem.setView(tilesView);
			}
			return tilesItem.getView();
		}

		// Any item that is not a tiles item must be a SidebarMenuItem, or this cast throws.
		SidebarMenuItem menuItem = (SidebarMenuItem) item;
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
		row.setPadding(padding, padding, padding, padding);
		row.setCompoundDrawablePadding(padding);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		row.setText(I18n.get(menuItem.getLabelKey()));
		row.setCompoundDrawablesWithIntrinsicBounds(menuItem.getIcon() != null
				? new BitmapDrawable(context.getResources(), menuItem.getIcon()) : null, null, null, null);
		return row;
	}
}
