/*
 * Holds the views of a type 15 row; position picks which via of the section is shown, and getView
 * sets it to 0.
 */
package de.norlalin.htd.android.lib.vba;

import android.widget.ImageView;
import android.widget.TextView;

class ViaRowHolder {
	final VbaConnectionAdapter adapter;

	ViaRowHolder(VbaConnectionAdapter adapter) {
		this.adapter = adapter;
	}

	public ImageView icon;
	public TextView arrivalTime;
	public TextView arrivalTimeDifference;
	public TextView destinationName;
	public int position;
	public ImageView destinationLiveIcon;

}
