package de.norlalin.htd.android.lib.ausk;

import android.util.Log;
import android.widget.Filter;

import de.norlalin.htd.android.lib.dbobj.LocationRecord;

import java.util.ArrayList;

/**
 * Filters by the first input field, then by the second one.
 */
class TwoFieldFilter extends Filter
{
	final TwoFieldLocationAdapter	adapter;

	TwoFieldFilter( final TwoFieldLocationAdapter adapt )
	{
		super();
		this.adapter = adapt;
	}

	@Override
	protected FilterResults performFiltering( final CharSequence streetFieldInput )
	{
		// The first filter pass reads the first edit field, not the constraint passed in.
		final ArrayList<LocationRecord> filteredItems = new ArrayList<>();
		// first keep entries whose place starts with the first input
		final ArrayList<LocationRecord> townFilteredAddresses = new ArrayList<>();
		for( final LocationRecord location : adapter.allItems )
		{
			final String townFieldInputStored = location.getOrt().toLowerCase(adapter.locale);
			Log.d("OrtsaufloesungAdapterZweifeld", "compare: " + townFieldInputStored + "-"
					+ adapter.firstField.getText().toString().toLowerCase(adapter.locale));
			// Both sides are lowercased with the adapter's locale, so the prefix match ignores
			// case.
			if( townFieldInputStored.startsWith(adapter.firstField.getText().toString().toLowerCase(adapter.locale)) )
			{
				townFilteredAddresses.add(location);
			}
		}
		// then keep those whose street starts with the second input
		for( final LocationRecord location : townFilteredAddresses )
		{
			// Only entries whose place matched are checked here; an empty second field keeps all
			// of them.
			final String streetFieldInputStored = location.getName().toLowerCase(adapter.locale);
			Log.d("OrtsaufloesungAdapterZweifeld", "compare: " + streetFieldInputStored + "-"
					+ adapter.secondField.getText().toString().toLowerCase(adapter.locale));
			if( streetFieldInputStored
					.startsWith(adapter.secondField.getText().toString().toLowerCase(adapter.locale)) )
			{
				filteredItems.add(location);
			}
		}

		final FilterResults filterResults = new FilterResults();
		filterResults.count = filteredItems.size();
		filterResults.values = filteredItems;
		return filterResults;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults( final CharSequence constraint, final FilterResults filterResults )
	{
		// The visible list is set here on the UI thread, then the view redraws.
		adapter.visibleItems = (ArrayList<LocationRecord>) filterResults.values;
		adapter.notifyDataSetChanged();
	}
}
