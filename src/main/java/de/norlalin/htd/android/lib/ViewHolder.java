/*
 * Holds the views of one favorites row. It is stored as the row's tag so FavoritesAdapter.getView
 * can reuse the views without looking them up again.
 */
package de.norlalin.htd.android.lib;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
    public TextView titleView;
    public TextView subtitleView;
    public TextView detailView;
    public TextView largeTextView;
    public ImageView icon;

    final de.norlalin.htd.android.lib.FavoritesAdapter adapter;

    public ViewHolder(final de.norlalin.htd.android.lib.FavoritesAdapter adapter) {
        this.adapter = adapter;
    }

}
