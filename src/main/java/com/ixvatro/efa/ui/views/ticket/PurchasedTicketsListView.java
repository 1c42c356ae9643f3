/*
 * Keeps its own copy of the purchased tickets and one TextView row per ticket in the same order;
 * setTickets builds the rows without text and then calls timeTick, which writes each row's name
 * and validity and highlights the selected index. Calling timeTick again later turns a valid-until
 * text into the expired text once a ticket's end has passed. The waiting and error states remove
 * the rows but keep the copy, so timeTick then skips those children.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Ticket;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the purchased tickets with their validity; timeTick marks the ones that have expired
 * since. A long click reports this view as the parent, so it can carry the context menu.
 */
public class PurchasedTicketsListView extends LinearLayout {

	public interface PurchasedTicketsListViewCallback {
		public void onTicketClicked(View view, Ticket ticket, int position, long id);

		public void onTicketLongClicked(View view, Ticket ticket);
	}

	private PurchasedTicketsListViewCallback callback;
	private final List<Ticket> tickets = new ArrayList<Ticket>();
	/**
	 * -1 means no row is highlighted; an index with no matching row highlights nothing.
	 */
	private int selectedIndex = -1;

	public PurchasedTicketsListView(Context context) {
		this(context, null);
	}

	public PurchasedTicketsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setCallback(PurchasedTicketsListViewCallback callback) {
		this.callback = callback;
	}

	public void setStateWaiting() {
		removeAllViews();
		addView(new ProgressBar(getContext()));
	}

	public void setStateError() {
		removeAllViews();
		TextView text = new TextView(getContext());
		text.setText(R.string.ticketing_loading_failed);
		addView(text);
	}

	public void setTickets(List<Ticket> purchasedTickets) {
		tickets.clear();
		if (purchasedTickets != null) {
			tickets.addAll(purchasedTickets);
		}
		removeAllViews();
		for (int i = 0; i < tickets.size(); i++) {
			final int position = i;
			final Ticket ticket = tickets.get(i);
			TextView row = new TextView(getContext());
			row.setPadding(10, 10, 10, 10);
			row.setTag(ticket);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null) {
						// The position is passed both as the position and as the id.
						callback.onTicketClicked(v, ticket, position, position);
					}
				}
			});
			row.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (callback != null) {
						callback.onTicketLongClicked(PurchasedTicketsListView.this, ticket);
					}
					// Returns true so the long click counts as handled even when no callback is
					// set.
					return true;
				}
			});
			addView(row);
		}
		timeTick();
	}

	public void selectItemAtIndex(int index) {
		selectedIndex = index;
		timeTick();
	}

	/** Refreshes the validity text of each row against the current time. */
	public void timeTick() {
		long now = DateTimeHelper.now();
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		for (int i = 0; i < tickets.size() && i < getChildCount(); i++) {
			Ticket ticket = tickets.get(i);
			String validity = "";
			if (ticket.getValidTo() != null) {
				// A ticket with no end time gets an empty validity line; all rows are compared
				// with the single clock reading taken before the loop. Example: a validTo one
				// minute before now gives the expired text.
				validity = ticket.getValidTo().getTime() < now ? getContext().getString(R.string.ticketing_ticket_expired)
						: getContext().getString(R.string.ticketing_ticket_valid_until) + " " + format.format(ticket.getValidTo());
			}
			View child = getChildAt(i);
			// Skips children that are not this ticket's row, such as the progress bar or the error
			// text left by the state methods.
			if (child.getTag() != ticket) {
				continue;
			}
			TextView row = (TextView) child;
			row.setText(ticket.getName() + "\n" + validity);
			row.setBackgroundColor(i == selectedIndex ? Color.LTGRAY : Color.TRANSPARENT);
		}
	}
}
