/*
 * Bundles the icon and text views of one connection row as public fields. They are all null after
 * construction, because the constructor neither stores its adapter nor sets any field.
 */
package de.norlalin.htd.android.lib.vba;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one row of VerbindungAdapter.
 */
public class RowViewHolder {
	public ImageView icon;
	public ImageView infoIcon;
	public ImageView dirIcon;
	public ImageView mapAvailIcon;
	public ImageView liveIcon;
	public TextView startTime;
	public TextView startTimeDifference;
	public TextView startName;
	public TextView arrivalTime;
	public TextView arrivalTimeDifference;
	public TextView destinationName;
	public TextView info;
	public TextView typeLabel;
	public TextView direction;

	public RowViewHolder(VerbindungAdapter adapter) {
	}
}
