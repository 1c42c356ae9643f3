/*
 * Holds the views of a type 1 row, which VbaConnectionAdapter.getView fills with start time, start
 * name and delay.
 */
package de.norlalin.htd.android.lib.vba;

import android.widget.ImageView;
import android.widget.TextView;

class FirstRowHolder {
	final VbaConnectionAdapter adapter;

	FirstRowHolder(VbaConnectionAdapter adapter) {
		this.adapter = adapter;
	}

	public ImageView icon;
	public TextView startTime;
	public TextView startTimeDifference;
	public TextView startName;
	public ImageView startLiveIcon;

}
