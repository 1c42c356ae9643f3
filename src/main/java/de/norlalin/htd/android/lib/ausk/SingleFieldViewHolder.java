/*
 * Caches the three views of one list row; getView sets them once and finds them again through the
 * row's tag.
 */
package de.norlalin.htd.android.lib.ausk;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one list row.
 */
class SingleFieldViewHolder
{
	public TextView		nameText;
	public TextView		regionText;
	public ImageView	icon;

	final SingleFieldLocationAdapter	adapter;

	SingleFieldViewHolder( final SingleFieldLocationAdapter adapt )
	{
		this.adapter = adapt;
	}
}
