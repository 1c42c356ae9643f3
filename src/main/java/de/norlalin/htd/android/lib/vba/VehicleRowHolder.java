/*
 * Holds the views of a type 2 row, which getView fills with vehicle icon, line label and
 * direction.
 */
package de.norlalin.htd.android.lib.vba;

import android.widget.ImageView;
import android.widget.TextView;

class VehicleRowHolder {
	final VbaConnectionAdapter adapter;

	VehicleRowHolder(VbaConnectionAdapter adapter) {
		this.adapter = adapter;
	}

	public ImageView icon;
	public TextView type;
	public TextView direction;
	public ImageView mapIcon;

}
