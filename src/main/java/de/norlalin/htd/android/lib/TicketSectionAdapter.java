/*
 * Fills list rows for Ticket2 sections, reusing inflated rows through a TicketSectionViewHolder
 * kept as the view's tag. The title comes from the description: the text after each '#' is read as
 * key=value, and the values for keys "01" to "04" are joined with spaces. The second line shows
 * how many sections remain out of the total.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.dbobj.Ticket2;

import java.util.HashMap;
import java.util.List;

public class TicketSectionAdapter extends ArrayAdapter {

	public TicketSectionAdapter(Context context, List objects, int resource) {
		super(context, resource, objects);
	}

	/**
	 * Holds the item bound most recently in getView.
	 */
	Ticket2 section = null;
	
    /**
     * Adds a non-empty value after a single space. With buffer "Bus" and value "Zone A" the result
     * is "Bus Zone A"; a missing or empty value returns buffer unchanged.
     */
    private String appendPart(String buffer, HashMap<String, String> parts, String key)
    {
    	String result = buffer;
    	String part = parts.get(key);
    	if ((part != null) && (part.length() != 0)) {
    		result = (buffer + " " + part).trim();
    	}
    	return result;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TicketSectionViewHolder holder = null;
		View rowView = convertView;
		
		// A new row gets its holder attached as tag; a recycled row reuses the holder and skips
		// findViewById.
		if (rowView == null) {
			holder = new TicketSectionViewHolder(this);
			rowView = LayoutInflater.from(getContext()).inflate(R.layout.gekaufte_abschnitte_listitem, null);
			holder.titleView = (TextView) rowView.findViewById(R.id.text1);
			holder.iconView = (ImageView) rowView.findViewById(R.id.imageView1);
			holder.countView = (TextView) rowView.findViewById(R.id.text2);
		    rowView.setTag(holder);
		} else {
			holder = (TicketSectionViewHolder)rowView.getTag();
		}
		
		section = (Ticket2) getItem(position);

		holder.iconView.setImageResource(R.drawable.ic_ticket_new);

		String data = section.getDescription();
		HashMap<String, String> parameters = new HashMap<String, String>();
		// Text before the first '#' is skipped. "X#01=Bus#02=#03=Zone A" maps 01 to "Bus", 02 to
		// "" and 03 to "Zone A". "02=" splits to one element, because split drops trailing empty
		// strings.
		String[] hsmParameters = data.split("#");
		for (int i=1; i<hsmParameters.length; i++) {
			String[] keyValue = hsmParameters[i].split("=");
			if (keyValue.length != 2) {
				// A pair without exactly one '=' keeps its key with an empty value, so appendPart
				// leaves it out.
				keyValue = new String[] {keyValue[0], ""};
			}
			parameters.put(keyValue[0], keyValue[1]);
		}		
		String titleText = appendPart("", parameters, "01");
		titleText = appendPart(titleText, parameters, "02");
		titleText = appendPart(titleText, parameters, "03");
		titleText = appendPart(titleText, parameters, "04");
		holder.titleView.setText(titleText);

		// For sections 2 to 10 the count reads "8 / 10" between the two resource strings.
		String statusText = getContext().getString(R.string.abschnitte_noch) + " " +
							(section.getSectionTo() - section.getSectionFrom()) + " / " +
							section.getSectionTo() + " " + getContext().getString(R.string.abschnitte_verfuegbar);
		holder.countView.setText(statusText);

		return rowView;
	}
	
}
