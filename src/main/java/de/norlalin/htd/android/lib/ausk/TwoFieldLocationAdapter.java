/*
 * Adapter for a list filtered by two input fields. TwoFieldFilter keeps records whose place starts
 * with the first field's text and whose name starts with the second field's text, both lowercased
 * in the stored locale, and puts them in visibleItems. Each filter run starts again from allItems.
 * Rows show the place, the name or "...", and the icon.
 */
package de.norlalin.htd.android.lib.ausk;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dbobj.LocationRecord;
import de.norlalin.htd.android.lib.util.StringUtils2;

import java.util.List;
import java.util.Locale;

/**
 * Adapter für zwei Eingabefelder.
 */
public class TwoFieldLocationAdapter extends ArrayAdapter implements Filterable
{
	List<LocationRecord>	allItems;
	List<LocationRecord>	visibleItems;

	/**
	 * The filter reads the current text of both fields on every run rather than the constraint it
	 * is given.
	 */
	EditText				firstField	= null;
	EditText				secondField	= null;
	/**
	 * Taken once when the adapter is created and used for every lowercase conversion in the
	 * filter.
	 */
	Locale					locale		= Locale.getDefault();

	private final Context	context;

	public TwoFieldLocationAdapter( final Context context1, final List<LocationRecord> itemsVisible,
			final EditText editText1, final EditText editText2 )
	{
		super(context1, R.layout.htd_2zeilen_mit_icon, itemsVisible);
		this.context = context1;
		// Unlike the single-field adapter, both fields refer to the caller's own list, not to
		// copies.
		this.allItems = itemsVisible;
		this.visibleItems = itemsVisible;
		this.firstField = editText1;
		this.secondField = editText2;
	}

	public LocationRecord getLocationAt( final int pos )
	{
		// Throws for a position out of range instead of returning null.
		return visibleItems.get(pos);
	}

	public void setItems( final List<LocationRecord> items )
	{
		this.allItems = items;
		this.visibleItems = items;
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
		return new TwoFieldFilter(this);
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
		Log.d("OrtsaufloesungAdapterZweifeld", "getView()");

		TwoFieldViewHolder viewHolder;
		if( rowView == null )
		{
			viewHolder = new TwoFieldViewHolder(this);
			final LayoutInflater inflater = LayoutInflater.from(this.context);
			rowView = inflater.inflate(R.layout.htd_2zeilen_mit_icon, null);

			viewHolder.nameText = (TextView) rowView.findViewById(R.id.text1);
			viewHolder.secondaryText = (TextView) rowView.findViewById(R.id.text2);
			viewHolder.icon = (ImageView) rowView.findViewById(R.id.imageView1);

			rowView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (TwoFieldViewHolder) rowView.getTag();
		}

		final LocationRecord loc = getLocationAt(position);

		// No null check is needed here, because getLocationAt throws rather than returning null.
		viewHolder.nameText.setText(loc.getOrt());
		// When StringUtils2.isNotEmpty rejects the name, the second line shows "..." instead.
		viewHolder.secondaryText.setText(StringUtils2.isNotEmpty(loc.getName()) ? loc.getName() : "...");
		viewHolder.icon.setImageResource(loc.getIconRes());
		return rowView;
	}
}
