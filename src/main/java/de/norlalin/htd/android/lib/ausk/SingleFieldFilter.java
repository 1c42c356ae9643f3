package de.norlalin.htd.android.lib.ausk;

import android.annotation.SuppressLint;
import android.util.Log;
import android.widget.Filter;

import de.norlalin.htd.android.lib.dbobj.LocationRecord;

import java.util.ArrayList;

/**
 * Filter all list items for the provided constraint.
 */
class SingleFieldFilter extends Filter
{
	final SingleFieldLocationAdapter	adapter;

	SingleFieldFilter( final SingleFieldLocationAdapter adapt )
	{
		super();
		this.adapter = adapt;
	}

	@Override
	@SuppressLint("DefaultLocale")
	protected FilterResults performFiltering( final CharSequence constraintSource )
	{
		// The visible list is replaced before matching, so every run starts over from allItems.
		adapter.visibleItems = new ArrayList<>();
		for( final LocationRecord location : adapter.allItems )
		{
			// Names are lowercased but the input is not, so input with capitals never matches.
			final String locationName = location.getName().toLowerCase();
			Log.d("OrtsaufloesungAdapterEinfeld", "compare: " + locationName + "-" + constraintSource);
			// A prefix match, so "ham" keeps "hamburg" but not "altona-hamburg".
			if( locationName.startsWith(constraintSource.toString()) )
			{
				adapter.visibleItems.add(location);
			}
		}

		final FilterResults filterResults = new FilterResults();
		filterResults.count = adapter.visibleItems.size();
		filterResults.values = adapter.visibleItems;
		return filterResults;
	}

	@Override
	protected void publishResults( final CharSequence constraint, final FilterResults results )
	{
		// The list was already replaced in performFiltering; this only redraws the rows.
		adapter.notifyDataSetChanged();
	}
}
