/*
 * Holds the views of one menu row so MenuRowAdapter can reuse them through the view tag; fields
 * start null until getView fills them.
 */
package de.norlalin.htd.android.lib.pauswahl.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holder Klasse für eine Row
 *
 */
public class RowHolder {
    public ImageView icon;
    public TextView title;
    public ImageView secondaryIcon;
    public View rowView;
    final MenuRowAdapter owner;

    public RowHolder(MenuRowAdapter _creator) {
        owner = _creator;
        rowView = null;
        icon = null;
        secondaryIcon = null;
        title = null;
    }
}
