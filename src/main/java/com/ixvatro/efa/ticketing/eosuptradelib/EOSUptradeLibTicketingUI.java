package com.ixvatro.efa.ticketing.eosuptradelib;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;

import java.util.List;

/**
 * The EOS Uptrade library brings its own screens, so this backend adds no views of its own.
 */
public class EOSUptradeLibTicketingUI extends MobileTicketingUI {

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
