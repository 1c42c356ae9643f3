/*
 * Builds the HandyTicket screens from plain views: a login dialog, a ticket details panel and a
 * settings category. Login values pass through HandyTicketDESettings: the dialog writes them with
 * setLogin, and initSettings fills the settings category from them. The details panel shows the
 * fields HandyTicketDE sets on purchase. Delete and repurchase taps are forwarded to the caller's
 * callback.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.MDVPreferenceCategory;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;

import java.text.DateFormat;
import java.util.List;

/**
 * Views of the HandyTicket backend: the login dialog, the ticket details with delete and
 * repurchase, and the login section of the settings screen.
 */
public class HandyTicketDEUI extends MobileTicketingUI {

	private final HandyTicketDESettings settings;
	private final HandyTicketDE ticketing;

	public HandyTicketDEUI(HandyTicketDESettings settings, HandyTicketDE ticketing) {
		this.settings = settings;
		this.ticketing = ticketing;
	}

	@Override
	public Dialog generateWelcomeView(Context context, final AuthenticatorCallback callback) {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		final EditText alias = new EditText(context);
		alias.setHint(R.string.handy_ticket_alias);
		alias.setInputType(InputType.TYPE_CLASS_PHONE);
		ll.addView(alias);
		final EditText pin = new EditText(context);
		pin.setHint(R.string.handy_ticket_pin);
		pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		ll.addView(pin);
		return new AlertDialog.Builder(context).setTitle(R.string.handy_ticket_de).setView(ll)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stored exactly as typed; an empty alias leaves
						// HandyTicketDE.userIsAuthenticated false. The callback is told only on
						// OK, because Cancel has no listener and reports nothing.
						settings.setLogin(alias.getText().toString(), pin.getText().toString());
						callback.onUserLoggedIn();
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
	}

	@Override
	public LinearLayout generateTicketDetailsView(final Ticket ticket, Context context, final TicketDetailsViewCallback callback) {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		// One line each for name, fare and soldTicketId, followed by the validity. E.g. with both
		// dates set, the last line reads "from - to"; a validTo without a validFrom is appended to
		// the id line as " - to".
		text.setText(ticket.getName() + "\n" + ticket.getFormattedFare() + "\n" + ticket.getAttribute("soldTicketId")
				+ (ticket.getValidFrom() != null ? "\n" + format.format(ticket.getValidFrom()) : "")
				+ (ticket.getValidTo() != null ? " - " + format.format(ticket.getValidTo()) : ""));
		ll.addView(text);
		// Without a callback the panel is read-only and gets no delete or repurchase buttons.
		if (callback != null) {
			Button delete = new Button(context);
			delete.setId(R.id.ticket_details_delete);
			delete.setText(R.string.delete);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.onTicketDetailsActionDeleteTicket(v, ticket);
				}
			});
			ll.addView(delete);
			Button repurchase = new Button(context);
			repurchase.setId(R.id.ticket_details_repurchase);
			repurchase.setText(R.string.repurchase_ticket);
			repurchase.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.onTicketDetailsActionRepurchaseTicket(v, ticket);
				}
			});
			ll.addView(repurchase);
		}
		return ll;
	}

	@Override
	public View generateCommonPurchaseView(Context context, List<Ticket> tickets) {
		// This backend has no common purchase view, so callers receive null.
		return null;
	}

	@Override
	public PreferenceCategory generatePreferenceCatgory(Context context, PreferenceScreen parent) {
		MDVPreferenceCategory cat = new MDVPreferenceCategory(context);
		cat.setMdvExtra(ticketing.getName());
		cat.setTitle(R.string.handy_ticket_de);
		parent.addPreference(cat);
		EditTextPreference alias = new EditTextPreference(context);
		alias.setKey(HandyTicketDESettings.PREF_ALIAS);
		alias.setTitle(R.string.handy_ticket_alias);
		// The preference framework does not write these values, although the keys equal those
		// HandyTicketDESettings reads; initSettings shows the stored values.
		alias.setPersistent(false);
		cat.addPreference(alias);
		EditTextPreference pin = new EditTextPreference(context);
		pin.setKey(HandyTicketDESettings.PREF_PIN);
		pin.setTitle(R.string.handy_ticket_pin);
		pin.setPersistent(false);
		cat.addPreference(pin);
		return cat;
	}

	/**
	 * Expects the category built by generatePreferenceCatgory. If either preference is missing,
	 * findPreference returns null and the setText call throws.
	 */
	@Override
	public void initSettings(PreferenceCategory category) {
		((EditTextPreference) category.findPreference(HandyTicketDESettings.PREF_ALIAS)).setText(settings.getAlias());
		((EditTextPreference) category.findPreference(HandyTicketDESettings.PREF_PIN)).setText(settings.getPin());
	}
}
