/*
 * Holds the four child views of a region row, found once per inflated row and stored as its tag,
 * so RegionListAdapter.getView can reuse them on recycled rows.
 */
package de.norlalin.htd.android.lib;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class RegionViewHolder
{
	final RegionListAdapter owner;

	public ImageView userImage;
	public ImageView arrow;
	public TextView titleView;
	public ImageButton infoButton;

	public RegionViewHolder(RegionListAdapter regionlistadapter)
	{
		this.owner = regionlistadapter;
		userImage = null;
		arrow = null;
		titleView = null;
		infoButton = null;
	}
}
