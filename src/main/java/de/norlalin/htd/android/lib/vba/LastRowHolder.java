/*
 * Holds the views of a type 4 row, which VbaConnectionAdapter.getView fills with arrival time,
 * destination text and delay.
 */
package de.norlalin.htd.android.lib.vba;

import android.widget.ImageView;
import android.widget.TextView;

class LastRowHolder {
	final VbaConnectionAdapter adapter;

	LastRowHolder(VbaConnectionAdapter adapter) {
		this.adapter = adapter;
	}

	public ImageView icon;
	public TextView arrivalTime;
	public TextView arrivalTimeDifference;
	public TextView destinationName;
	public ImageView destinationLiveIcon;

}
