/*
 * Adapter behind a single input field that lists location records. It keeps every record in
 * allItems and the shown subset in visibleItems, which SingleFieldFilter replaces after a
 * case-insensitive prefix match on record names. getCount, getItem and getView all read
 * visibleItems, so the list shows the last filter result or the last list given to setItems. Each
 * row shows the record name and icon, plus a tariff name looked up for Counters.kvpId.
 */
package de.norlalin.htd.android.lib.ausk;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.TicketDatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.util.Counters;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter für die Ausgabe im einzeiligen Textfeld.
 */
public class SingleFieldLocationAdapter extends ArrayAdapter implements Filterable
{
	List<LocationRecord> allItems;
	List<LocationRecord> visibleItems;

	private final Context	context;

	/**
	 * The given list is copied into two new lists, so filtering leaves the caller's list
	 * unchanged; the superclass also gets that list, but the count and items come from the
	 * overrides below.
	 */
	public SingleFieldLocationAdapter( final Context context1, final List<LocationRecord> itemsVisible )
	{
		super(context1, R.layout.htd_2zeilen_mit_icon, itemsVisible);
		allItems = new ArrayList<>();
		visibleItems = new ArrayList<>();
		this.context = context1;
		allItems.addAll(itemsVisible);
		visibleItems.addAll(itemsVisible);
	}

	public LocationRecord getLocationAt( final int pos )
	{
		// Returns null instead of throwing when pos is past the end; for example, pos 3 with 3
		// visible items gives null.
		return visibleItems.size() > pos ? visibleItems.get(pos) : null;
	}

	public void setItems( final List<LocationRecord> items )
	{
		// Unlike the constructor, both fields now point to the same list object, and nothing is
		// copied.
		allItems = items;
		visibleItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return visibleItems != null ? visibleItems.size() : 0;
	}

	@Override
	public Filter getFilter()
	{
		// Each call makes a new filter that reads allItems from this adapter and writes
		// visibleItems back to it.
		return new SingleFieldFilter(this);
	}

	@Override
	public Object getItem( final int pos )
	{
		return getLocationAt(pos);
	}

	@Override
	public View getView( final int position, final View convertView, final ViewGroup parent )
	{
		View rowView = convertView;
		Log.d("OrtsaufloesungAdapterEinfeld", "getView()");

		SingleFieldViewHolder viewHolder;
		if( rowView == null )
		{
			viewHolder = new SingleFieldViewHolder(this);
			final LayoutInflater inflater = LayoutInflater.from(context);
			// Rows use the one-line layout, not the two-line layout passed to the superclass.
			rowView = inflater.inflate(R.layout.htd_1zeile_mit_icon, null);

			viewHolder.nameText = (TextView) rowView.findViewById(R.id.text1);
			viewHolder.regionText = (TextView) rowView.findViewById(R.id.textRegion);
			viewHolder.icon = (ImageView) rowView.findViewById(R.id.imageView1);

			rowView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (SingleFieldViewHolder) rowView.getTag();
		}
		final LocationRecord loc = getLocationAt(position);

		if( loc != null )
		{
			viewHolder.nameText.setText(loc.getName());
			viewHolder.icon.setImageResource(loc.getIconRes());

			// zum Lesen von Tarif-Id
			final TicketDatabaseHelper tDb = TicketDatabaseHelper.getInstance(context);
			// The tariff comes from the global Counters.kvpId, not from the record, so every row
			// gets the same region text; if no tariff is found, a reused row keeps its earlier
			// text.
			final KvpRecord ticketTarif = tDb.getTarif(Counters.kvpId);
			if( ticketTarif != null )
			{
				viewHolder.regionText.setText(ticketTarif.getName());
			}
		}
		return rowView;
	}
}
