/*
 * Renders ListItem objects into menu_row views, showing the title, an icon looked up by drawable
 * name, and a highlighted or plain style depending on the item's colour. Each inflated view keeps
 * its child views in a RowHolder stored as the view tag, so recycled rows skip findViewById.
 */
package de.norlalin.htd.android.lib.pauswahl.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ThemeManager;

import java.util.List;

public class MenuRowAdapter extends ArrayAdapter {

    Context context;

    public MenuRowAdapter(Context _context, List _list, int layoutId) {
        super(_context, layoutId, _list);
        context = _context;
    }

    /**
     * Every element of the adapter's list must implement ListItem, because each one is cast after
     * getItem. The row is inflated without a parent, so layout parameters of the root element are
     * not applied at inflation.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder = null;
        if (convertView == null) {
            holder = new RowHolder(this);
            LayoutInflater vi = LayoutInflater.from(context);
            convertView = vi.inflate(R.layout.menu_row, null);
            holder.rowView = convertView.findViewById(R.id.LinearLayout01);
            holder.icon = (ImageView) convertView.findViewById(R.id.img_user);
            holder.title = (TextView) convertView.findViewById(R.id.txt_title);

            /* jeden Text abmachen, wir brauchen keine Icons rechts */
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
            // A recycled row clears any compound drawables left from earlier use.
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        ListItem item = (ListItem) getItem(position);
        holder.title.setText(item.getTitle());
        holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        if (!TextUtils.isEmpty(item.getIcon())) {
            // The icon string is resolved as a drawable resource name in the app's own package on
            // every bind.
            int imageId = context.getResources().getIdentifier(item.getIcon(), "drawable", context.getPackageName());
            holder.icon.setImageResource(imageId);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        // A non-empty colour marks the row as highlighted. Otherwise the background and text
        // style are reset for recycled rows.
        if (!TextUtils.isEmpty(item.getColor())) {
            ThemeManager.applyBackgroundColor(context, item.getColor(), holder.rowView);
            holder.title.setTextAppearance(getContext(), R.style.itemSelectedText);
        } else {
            holder.rowView.setBackgroundResource(android.R.color.transparent);
            holder.title.setTextAppearance(getContext(), R.style.itemText);
        }

        return convertView;
    }
}
