/*
 * Shows TicketEntry rows in a list, with each entry's note as the stop name and its DAO entity
 * title as the region. getView inflates stop_row only when no recycled view is offered. It stores
 * the found sub-views in a StopViewHolder tagged on the row and reuses that holder on later calls.
 * Entries with non-empty extra text get an info button whose StopInfoClickListener opens a dialog
 * with that text; other rows hide the button.
 */
package de.norlalin.htd.ipsi;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.TicketEntry;

import java.util.List;

public class RegionListAdapter extends ArrayAdapter
{
    Context context;

    private final String listName = "RegionsauswahlListImpl";
    int activeKvp;

    public RegionListAdapter(Context context, List list, int resource)
    {
        super(context, resource, list);

        this.context = context;

        SharedPreferences sharedPrefs = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);

        // Defaults to -1 when no active tariff id is stored.
        this.activeKvp = sharedPrefs.getInt("ACTIVE_KVP", -1);
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        StopViewHolder holder;

        if(convertView == null)
        {
            holder = new StopViewHolder(this);

            convertView = LayoutInflater.from(context).inflate(R.layout.stop_row, null);
            holder.stopName = (TextView) convertView.findViewById(R.id.txt_stop);
            holder.regionName = (TextView) convertView.findViewById(R.id.txt_region);
            holder.stopName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            holder.infoButton = (ImageButton) convertView.findViewById(R.id.info_btn);

            // The info button's listener and visibility are set only here, on first inflation, for
            // the item at this position; a recycled row keeps what was set when it was created.
            Object obj = getItem(position);
            if((obj == null) || !(obj instanceof TicketEntry))
                holder.infoButton.setVisibility(View.GONE);
            else
            {
                TicketEntry stop = (TicketEntry)obj;

                if((stop != null) && (stop.getExtra() != null) && !stop.getExtra().isEmpty())
                    holder.infoButton.setOnClickListener(new StopInfoClickListener(this, stop));
                else
                    holder.infoButton.setVisibility(View.GONE);
            }

            // The holder travels with the view, so later calls skip findViewById.
            convertView.setTag(holder);
        }
        else
        {
            holder = (StopViewHolder) convertView.getTag();
            holder.stopName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        Object object = getItem(position);
        if(object instanceof TicketEntry)
        {
            TicketEntry tmpStop = (TicketEntry) object;
            holder.stopName.setText(tmpStop.getNote());
            holder.regionName.setText(tmpStop.asDaoEntity().getTitle());
            // Drawables are cleared on every path, so no compound icon stays on a reused row.
            holder.stopName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            try
            {
                // Only items whose count is zero or more switch to the itemText style.
                if(tmpStop.getCount() >= 0)
                    holder.stopName.setTextAppearance(getContext(), R.style.itemText);
            }
            catch(NumberFormatException e)
            {
                // keep the default text appearance
            }
        }

        return convertView;
    }

}
