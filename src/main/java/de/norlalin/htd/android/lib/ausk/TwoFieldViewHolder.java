/*
 * Caches the name, secondary text and icon views of one two-line row; it is attached to the row
 * through setTag.
 */
package de.norlalin.htd.android.lib.ausk;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one list row.
 */
class TwoFieldViewHolder
{
	public TextView		nameText;
	public TextView		secondaryText;
	public ImageView	icon;

	final TwoFieldLocationAdapter	adapter;

	TwoFieldViewHolder( final TwoFieldLocationAdapter adapt )
	{
		super();
		this.adapter = adapt;
	}
}
