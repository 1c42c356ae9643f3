/*
 * Shows one ticket as a label, an optional price and an optional units suffix inside a frame that
 * holds a single inflated layout. Each constructor calls init to inflate a layout and bind the
 * label, price and suffix text views by resource name. setTicket then stores the ticket and fills
 * whichever of those views the layout provides. Global AppConfig flags and the per-view
 * hideTicketUnits flag decide whether units appear as a label prefix, as a suffix, or not at all.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Ticket;

public class TicketView extends FrameLayout {

	private Ticket ticket = null;


	public TicketView(Context context, int defStyle) {
		super(context, null, defStyle);
		init(R.layout.ticket_view);
	}

	public TicketView(Context context, int defStyle, int ticketViewLayoutID) {
		super(context, null, defStyle);
		init(ticketViewLayoutID);

	}

	public TicketView(Context context, int defStyle, Layout.Alignment alignment) {
		super(context, null, defStyle);

		init(R.layout.ticket_view);
	}

	public TicketView(Context context, AttributeSet attr) {
		super(context, attr);

		init(R.layout.ticket_view);
	}

	public TicketView(Context context, int defStyle, boolean hideTicketUnits) {
		this(context, defStyle);

		this.hideTicketUnits = hideTicketUnits;
		init(R.layout.ticket_view);
	}

	public TicketView(Context context, int defStyle, boolean hideTicketUnits, int ticketViewLayoutID) {
		this(context, defStyle);

		this.hideTicketUnits = hideTicketUnits;
		// The delegated constructor has already inflated the default layout, but init removes all
		// child views first, so only this layout remains.
		init(ticketViewLayoutID);
	}

	public Ticket getTicket() {
		return ticket;
	}

	/**
	 * Fills the translated units template by replacing every <value> and <unitName> marker, and a
	 * null argument blanks its marker. For a template of '<value> <unitName>', units '3' and
	 * unitName 'zones' give '3 zones'.
	 */
	static public String getUnitsString(String units, String unitName) {
		String unitsTemplate = I18n.get("Ticket.UnitsTemplate");

		String result = unitsTemplate;

		if (units != null)
			result = result.replaceAll("<value>", units);
		else
			result = result.replaceAll("<value>", "");

		if (unitName != null)
			result = result.replaceAll("<unitName>", unitName);
		else
			result = result.replaceAll("<unitName>", "");

		return result;

	}

	public void init(int layoutID) {
		removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layoutID, null);
		if (view instanceof FlowLayout)
			((FlowLayout)view).setRightAligned(AppConfig.getInstance().Layout_RTL);
		addView(view);

		int resID;

		// getIdentifier returns 0 when the package has no id of that name, so the field is not
		// assigned here and refreshView skips that part of the display.
		resID = getResources().getIdentifier("ticket_label", "id", getContext().getPackageName());
		if (resID > 0)
			ticketLabel = (TextView)view.findViewById(resID);

		resID = getResources().getIdentifier("ticket_price", "id", getContext().getPackageName());
		if (resID > 0)
			ticketPrice = (TextView)view.findViewById(resID);

		resID = getResources().getIdentifier("ticket_label_suffix", "id", getContext().getPackageName());
		if (resID > 0) {
			ticketLabelSuffix = (TextView)view.findViewById(resID);
		}
	}

	@Deprecated
	public boolean isExpandPrice() {
		return expandPrice;
	}

	private void refreshView()
	{
		// The price text is replaced only for a positive fare; otherwise the view keeps the text
		// it already showed.
		if (ticketPrice != null && ticket.getFare() > 0) {
			ticketPrice.setText(ticket.getFormattedFare());
		}
		if (ticketLabel != null) {
			String text = "";

			// With units as prefix the label reads units, a slash, then the name, for example
			// '2/Adult'.
			if (AppConfig.getInstance().TicketView_UnitsAsPrefix
				&& !AppConfig.getInstance().Ticket_HideUnits && !hideTicketUnits && ticket.getUnits()!=null)
			{
				text=ticket.getUnits() + "/";
			}

			text+=ticket.getName();

			ticketLabel.setText(text);
		}
		if (ticketLabelSuffix != null)
		{
			// The suffix is used instead of the prefix and only when units are not hidden and not
			// '0'. With units '2' the text is the translated 'or', a space, then the template
			// filled with '2 ', trimmed at both ends.
			if (!AppConfig.getInstance().TicketView_UnitsAsPrefix
				&& !AppConfig.getInstance().Ticket_HideUnits && !hideTicketUnits
				&& ticket.getUnits()!=null && !ticket.getUnits().equals("0"))
			{
				String s = I18n.get("or") + " " +
						getUnitsString(ticket.getUnits() + " ",ticket.getUnitName());
				s = s.trim();
				ticketLabelSuffix.setText(s);
	    	    ticketLabelSuffix.setVisibility(View.VISIBLE);
			}
		}
	}


	@Deprecated
	public void setExpandPrice(boolean expandPrice) {
		this.expandPrice = expandPrice;
	}


	public void setTicket(Ticket ticket) {
		this.ticket = ticket;

		refreshView();
	}

	@Deprecated
	private boolean expandPrice = false;
	/**
	 * Per-view switch on top of the global Ticket_HideUnits flag; when true, neither the prefix
	 * nor the suffix shows units.
	 */
	private boolean hideTicketUnits = false;
	private TextView ticketLabel;
	private TextView ticketLabelSuffix;
	private TextView ticketPrice;
}
