package de.norlalin.htd.android.lib.util;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the child views of one MenuAdapter row.
 */
public class ViewHolder {
	public TextView title;
	public ImageView icon;

	final MenuAdapter adapter;

	public ViewHolder(MenuAdapter adapter) {
		this.adapter = adapter;
	}
}
