/*
 * Holds the views of a type 5 row that VbaConnectionAdapter.getView fills; its startName field
 * receives the current section's destination text.
 */
package de.norlalin.htd.android.lib.vba;

import android.widget.ImageView;
import android.widget.TextView;

class ChangeRowHolder {
	final VbaConnectionAdapter adapter;

	ChangeRowHolder(VbaConnectionAdapter adapter) {
		this.adapter = adapter;
	}

	public TextView startTime;
	public TextView startTimeDifference;
	public ImageView startLiveIcon;
	public TextView arrivalTime;
	public TextView arrivalTimeDifference;
	public TextView startName;
	public ImageView destinationLiveIcon;

}
