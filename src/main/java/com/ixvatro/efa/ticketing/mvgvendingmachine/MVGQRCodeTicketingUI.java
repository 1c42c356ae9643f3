/*
 * Builds the detail view of a vending machine order: one vertical layout holding a single text
 * with the ticket's name, its formatted fare, an order label and the order code that
 * MVGQRCodeTicketing.purchaseTicket stored on the ticket as an attribute.
 */
package com.ixvatro.efa.ticketing.mvgvendingmachine;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.MobileTicketingUI;

/**
 * Shows a vending machine order with its order code (as text: the build has no QR encoder).
 */
public class MVGQRCodeTicketingUI extends MobileTicketingUI {

	private final MVGQRCodeTicketing ticketing;

	public MVGQRCodeTicketingUI(MVGQRCodeTicketing ticketing) {
		this.ticketing = ticketing;
	}

	@Override
	public LinearLayout generateTicketDetailsView(Ticket ticket, Context context, TicketDetailsViewCallback callback) {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		// The order code is read back from the attribute, not rebuilt, so it shows the fare key,
		// units and stop ids as they were at purchase.
		text.setText(ticket.getName() + "\n" + ticket.getFormattedFare() + "\n"
				+ context.getString(R.string.mvg_vending_machine_order) + "\n" + ticket.getAttribute(MVGQRCodeTicketing.ATTRIBUTE_ORDER_CODE));
		ll.addView(text);
		return ll;
	}
}
