package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * "Booking required" information of an on-demand leg: a label and the link where the ride is booked.
 */
public class BookingInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String label;

	private String bookingLink;

	public BookingInfo() {
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getBookingLink() {
		return bookingLink;
	}

	public void setBookingLink(String bookingLink) {
		this.bookingLink = bookingLink;
	}
}
