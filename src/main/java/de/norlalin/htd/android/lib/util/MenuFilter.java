/*
 * Works within the platform Filter cycle: performFiltering builds the matching list from the
 * adapter's allItems, and publishResults then swaps that list into the adapter's items and
 * refreshes the view.
 */
package de.norlalin.htd.android.lib.util;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters a MenuAdapter's strings to those containing the typed text (ignoring case).
 */
public class MenuFilter extends Filter {

	private final MenuAdapter adapter;

	public MenuFilter(MenuAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults results = new FilterResults();
		List found;
		// A null or empty constraint returns allItems itself, not a copy, so the adapter shows the
		// full list again.
		if (constraint == null || constraint.length() == 0) {
			found = adapter.allItems;
		} else {
			String text = constraint.toString().toLowerCase(adapter.locale);
			found = new ArrayList();
			for (Object item : adapter.allItems) {
				if (item.toString().toLowerCase(adapter.locale).contains(text))
					found.add(item);
			}
		}
		results.values = found;
		results.count = found.size();
		return results;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		adapter.items = (List) results.values;
		adapter.notifyDataSetChanged();
	}
}
