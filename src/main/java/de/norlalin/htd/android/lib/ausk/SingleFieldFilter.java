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
		// A new list is built on each run, so every run starts over from allItems.
		final ArrayList<LocationRecord> matches = new ArrayList<>();
		for( final LocationRecord location : adapter.allItems )
		{
			// Names and input are both lowercased, so matching ignores case.
			final String locationName = location.getName().toLowerCase();
			Log.d("OrtsaufloesungAdapterEinfeld", "compare: " + locationName + "-" + constraintSource);
			// A prefix match, so "ham" keeps "hamburg" but not "altona-hamburg".
			if( locationName.startsWith(constraintSource.toString().toLowerCase()) )
			{
				matches.add(location);
			}
		}

		final FilterResults filterResults = new FilterResults();
		filterResults.count = matches.size();
		filterResults.values = matches;
		return filterResults;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void publishResults( final CharSequence constraint, final FilterResults results )
	{
		// The visible list is replaced here on the UI thread, then the rows are redrawn.
		adapter.visibleItems = (ArrayList<LocationRecord>) results.values;
		adapter.notifyDataSetChanged();
	}
}
