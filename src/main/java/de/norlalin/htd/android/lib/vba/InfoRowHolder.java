/*
 * Holds the text and icon views of a type 3 row; getView sets only the text.
 */
package de.norlalin.htd.android.lib.vba;

import android.widget.ImageView;
import android.widget.TextView;

class InfoRowHolder {
	final VbaConnectionAdapter adapter;

	InfoRowHolder(VbaConnectionAdapter adapter) {
		this.adapter = adapter;
	}

	public TextView info;
	public ImageView infoIcon;

}
