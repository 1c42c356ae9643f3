package com.ixvatro.efa.ticketing.dummy;

import com.ixvatro.efa.ticketing.MobileTicketingUI;

/**
 * The dummy backend has no views of its own.
 */
public class AsyncDummyUI extends MobileTicketingUI {

	public AsyncDummyUI(AsyncDummyMobileTicketing ticketing) {
	}
}
