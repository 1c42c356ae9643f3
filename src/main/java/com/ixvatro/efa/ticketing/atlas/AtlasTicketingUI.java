package com.ixvatro.efa.ticketing.atlas;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;

import java.util.List;

/**
 * Atlas needs no login and shows no ticket details.
 */
public class AtlasTicketingUI extends MobileTicketingUI {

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
