/*
 * Array adapter that turns each Ticket2 into a purchased-ticket row: an icon chosen by whether a
 * barcode is present, a title, the purchase time and the price. Descriptions containing "#01=" are
 * split into key=value parts and rebuilt from keys 01 to 04; other descriptions are shown
 * unchanged. Child views are looked up once per inflated row and cached in a TicketViewHolder.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.util.DateUtil;

public class TicketListAdapter extends ArrayAdapter
{
	/**
	 * Holds the ticket of the row last drawn by getView and is overwritten on each call.
	 */
	Ticket2 ticket = null;

	public TicketListAdapter(final Context context, final List tickets, final int resourceID)
	{
		super(context, resourceID, tickets);
	}

	/**
	 * Appends the value under key to target with a space and trims the result, so no leading space
	 * remains when target starts empty. An absent or empty value returns target unchanged: "" with
	 * "A" gives "A", then "A" with "B" gives "A B".
	 */
	private String formatTicketPart(final String target,
			final HashMap t1, final String key)
	{
		String res;
		final String str = (String) t1.get(key);
		if (str == null || str.length() == 0)
		{
			res = target;
		}
		else
		{
			res = target + " " + str;
			res = res.trim();
		}
		return res;

	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		TicketViewHolder holder;
		if (convertView == null)
		{
			holder = new TicketViewHolder(this);
			final LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.gekaufte_tickets_listitem, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.text1);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.text1a);
			holder.statusIcon = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.detailView = (TextView) convertView.findViewById(R.id.text2);
			convertView.setTag(holder);
		}
		else
		{
			holder = (TicketViewHolder) convertView.getTag();
		}
		ticket = (Ticket2) this.getItem(position);
		if (ticket.getBarcode().length() > 0)
		{
			holder.statusIcon.setImageResource(R.drawable.ic_ticket_new);
		}
		else
		{
			holder.statusIcon.setImageResource(R.drawable.ic_ticket_used);
		}
		String s = ticket.getDescription();
		// Example: "x#01=A#02=B#03" splits into "x", "01=A", "02=B" and "03". Index 0 is skipped,
		// and "03" has no '=', so it maps to an empty value. The title becomes "A B".
		if (s.indexOf("#01=") != -1)
		{
			final HashMap ticketParts = new HashMap();
			final String[] ticketFmt = s.split("#");
			String temp;
			String[] t1;
			for (int i = 1; i < ticketFmt.length; i++)
			{
				temp = ticketFmt[i];
				t1 = temp.split("=");
				// A part with no '=' or with several keeps only its text before the first '=' as
				// the key, with an empty value.
				if (t1.length != 2)
				{
					temp = t1[0];
					t1 = new String[] { temp, "" };
				}
				ticketParts.put(t1[0], t1[1]);

			}

			s = formatTicketPart("", ticketParts, "01");
			s = formatTicketPart(s, ticketParts, "02");
			s = formatTicketPart(s, ticketParts, "03");
			s = formatTicketPart(s, ticketParts, "04");
			holder.titleView.setText(s);
		}
		else
		{
			holder.titleView.setText(ticket.getDescription());
		}
		holder.subtitleView.setText(DateUtil.formatDotDateTimeSeconds(DateUtil.parseXmlDate(ticket.getPurchaseTime())));
		holder.detailView.setText(ticket.getPrice());

		return convertView;
	}
}
