package com.ixvatro.efa.ticketing.HandyTicketDEApp;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;

import java.util.List;

/**
 * The external app does login and ticket display itself, so this adds no views.
 */
public class HandyTicketDEAppTicketingUI extends MobileTicketingUI {

	private final HandyTicketDEAppTicketing ticketing;

	public HandyTicketDEAppTicketingUI(HandyTicketDEAppTicketing ticketing) {
		this.ticketing = ticketing;
	}

	@Override
	public Dialog generateWelcomeView(Context context, AuthenticatorCallback callback) {
		return null;
	}

	@Override
	public LinearLayout generateTicketDetailsView(Ticket ticket, Context context, TicketDetailsViewCallback callback) {
		return null;
	}

	@Override
	public View generateCommonPurchaseView(Context context, List<Ticket> tickets) {
		return null;
	}
}
