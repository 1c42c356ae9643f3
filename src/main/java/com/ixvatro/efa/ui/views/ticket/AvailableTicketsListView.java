/*
 * Shows one of three states in a vertical layout, each replacing all children: a progress bar
 * while waiting, an error text with a retry button, or the tickets as text rows below an optional
 * header. Retry and ticket clicks go to the AvailableTicketsListViewListener and are dropped while
 * none is set; the trip is only held so the caller can read it back.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;

import java.util.List;

/**
 * Lists the tickets that can be bought, with a waiting and an error state. With interactive views
 * a click on a ticket goes to the listener.
 */
public class AvailableTicketsListView extends LinearLayout {

	public interface AvailableTicketsListViewListener {
		public void onRetryButtonClicked(View view);

		public void onTicketClicked(View view, Ticket ticket);
	}

	private AvailableTicketsListViewListener listener;
	/**
	 * Read only while setTickets builds the rows, so a change takes effect at the next setTickets
	 * call.
	 */
	private boolean interactiveViews = true;
	private Trip trip;

	public AvailableTicketsListView(Context context) {
		this(context, null);
	}

	public AvailableTicketsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setListener(AvailableTicketsListViewListener listener) {
		this.listener = listener;
	}

	public void setInteractiveViews(boolean interactiveViews) {
		this.interactiveViews = interactiveViews;
	}

	public void setTrip(Trip trip) {
		this.trip = trip;
	}

	public Trip getTrip() {
		return trip;
	}

	public void setStateWaiting() {
		removeAllViews();
		addView(new ProgressBar(getContext()));
	}

	public void setStateError(String message) {
		removeAllViews();
		TextView text = new TextView(getContext());
		text.setText(message);
		addView(text);
		Button retry = new Button(getContext());
		retry.setId(R.id.ticket_list_retry);
		retry.setText(R.string.ticketing_retry);
		retry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRetryButtonClicked(AvailableTicketsListView.this);
				}
			}
		});
		addView(retry);
	}

	public void setTickets(List<Ticket> tickets, View headerView) {
		removeAllViews();
		if (headerView != null) {
			addView(headerView);
		}
		// An empty list shows a notice under the header; tickets must not be null, since isEmpty
		// is called on it.
		if (tickets.isEmpty()) {
			TextView empty = new TextView(getContext());
			empty.setText(R.string.ticketing_no_purchasable_tickets_of_trip);
			addView(empty);
		}
		for (final Ticket ticket : tickets) {
			TextView row = new TextView(getContext());
			row.setText(ticket.getName() + "\n" + ticket.getFormattedFare());
			row.setPadding(10, 10, 10, 10);
			// The ticket is stored as the row's tag, and the click handler passes the same ticket
			// directly.
			row.setTag(ticket);
			if (interactiveViews) {
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onTicketClicked(v, ticket);
						}
					}
				});
			}
			addView(row);
		}
	}
}
