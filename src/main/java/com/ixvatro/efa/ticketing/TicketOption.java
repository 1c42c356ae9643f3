package com.ixvatro.efa.ticketing;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Ticket;

import java.io.Serializable;
import java.util.Map;

/**
 * One value the user has to fill in before a ticket can be bought (validity date or time, origin,
 * destination, via, zone or user). The type says which; value is the backend's hint how the data
 * is entered, and selectedData holds the user's choice.
 */
public class TicketOption implements Serializable {

	private static final long serialVersionUID = 1L;

	public Ticket ticket;
	public String type;
	public String value;
	public Object selectedData;
	public boolean complexSearchEnabled = false;
	public int titleResId;

	private Integer order = Integer.valueOf(0);
	private Map<String, String> genericData;

	public TicketOption(Ticket ticket, String value) {
		this.ticket = ticket;
		this.value = value;
	}

	public TicketOption(TicketOption ticketOption, Ticket ticket) {
		this.ticket = ticket;
		this.type = ticketOption.type;
		this.value = ticketOption.value;
		this.selectedData = ticketOption.selectedData;
		this.complexSearchEnabled = ticketOption.complexSearchEnabled;
		this.titleResId = ticketOption.titleResId;
		this.order = ticketOption.order;
		this.genericData = ticketOption.genericData;
	}

	public Integer getOrder() {
		return order;
	}

	public boolean isValid() {
		return selectedData != null;
	}

	public void reset() {
		selectedData = null;
	}

	public void dataSelected(String item, int position) {
		selectedData = item;
	}

	public void setGenericData(Map<String, String> genericData) {
		this.genericData = genericData;
	}

	/** A title resource id below 0 keeps the default title of the type. */
	private void init(String type, int order, int titleResId, int defaultTitleResId) {
		this.type = type;
		this.order = Integer.valueOf(order);
		this.titleResId = titleResId < 0 ? defaultTitleResId : titleResId;
	}

	public void initAsOrigin(int titleResId) {
		init("origin", 1, titleResId, R.string.ticket_option_origin);
	}

	public void initAsVia(int titleResId) {
		init("via", 2, titleResId, R.string.via);
	}

	public void initAsDestination(int titleResId) {
		init("destination", 3, titleResId, R.string.destination);
	}

	public void initAsValidDateFrom(int titleResId) {
		init("validDateFrom", 4, titleResId, R.string.ticket_option_valid_from);
	}

	public void initAsValidTimeFrom(int titleResId) {
		init("time", 5, titleResId, R.string.time);
	}

	public void initAsValidTimeTo(int titleResId) {
		init("validTimeTo", 6, titleResId, R.string.ticket_option_valid_to);
	}
}
