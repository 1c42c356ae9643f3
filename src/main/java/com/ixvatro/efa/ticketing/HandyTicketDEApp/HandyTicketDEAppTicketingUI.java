package com.ixvatro.efa.ticketing.HandyTicketDEApp;

import com.ixvatro.efa.ticketing.MobileTicketingUI;

/**
 * The external app does login and ticket display itself, so this adds no views.
 */
public class HandyTicketDEAppTicketingUI extends MobileTicketingUI {

	public HandyTicketDEAppTicketingUI(HandyTicketDEAppTicketing ticketing) {
	}
}
