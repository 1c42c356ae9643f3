/*
 * Caches a row's sub-views so RegionListAdapter can rebind a recycled row without searching its
 * layout; the fields start null and are filled after inflation.
 */
package de.norlalin.htd.ipsi;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class StopViewHolder
{
	public ImageView            icon;
	public TextView             stopName;
	public TextView             regionName;
	public ImageButton          infoButton;

	final RegionListAdapter     adapter;

    public StopViewHolder(RegionListAdapter adapter)
	{
        this.adapter = adapter;

		icon = null;
		stopName = null;
		regionName = null;
		infoButton = null;
	}
}
