/*
 * Adds the web shop to the ticketing screens: a button above the available tickets that calls
 * VBSWebTicketing.openCustomerCenter, and a settings category with e-mail and password fields
 * keyed by the VBSWebTicketingSettings constants. generatePreferenceCatgory creates the fields,
 * and initSettings has to run afterwards on that category, because it finds the fields by those
 * keys and casts them to EditTextPreference to fill in the stored values.
 */
package com.ixvatro.efa.ticketing.vbswebticketing;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.MDVPreferenceCategory;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.MobileTicketingUI;

import java.util.List;

/**
 * The shop's login in the settings screen and a button above the tickets that opens the customer
 * center.
 */
public class VBSWebTicketingUI extends MobileTicketingUI {

	private final VBSWebTicketing ticketing;
	private final VBSWebTicketingSettings settings;

	public VBSWebTicketingUI(VBSWebTicketing ticketing, VBSWebTicketingSettings settings) {
		this.ticketing = ticketing;
		this.settings = settings;
	}

	@Override
	public View generateAvailableTicketsListHeaderView(final Context context, List<Ticket> tickets) {
		// A new button is made on each call; the context captured here is the one
		// openCustomerCenter later uses to start the browser and to show the failure toast.
		Button button = new Button(context);
		button.setText(R.string.purchased);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ticketing.openCustomerCenter(context);
			}
		});
		return button;
	}

	@Override
	public PreferenceCategory generatePreferenceCatgory(Context context, PreferenceScreen parent) {
		MDVPreferenceCategory cat = new MDVPreferenceCategory(context);
		cat.setMdvExtra(ticketing.getName());
		cat.setTitle(R.string.vbs_web_ticketing);
		parent.addPreference(cat);
		EditTextPreference email = new EditTextPreference(context);
		email.setKey(VBSWebTicketingSettings.PREF_EMAIL);
		email.setTitle(R.string.vbs_web_ticketing_email);
		// Not persistent, so the field does not write the preference by itself; the values it
		// shows come from initSettings.
		email.setPersistent(false);
		cat.addPreference(email);
		EditTextPreference password = new EditTextPreference(context);
		password.setKey(VBSWebTicketingSettings.PREF_PASSWORD);
		password.setTitle(R.string.vbs_web_ticketing_password);
		password.setPersistent(false);
		cat.addPreference(password);
		return cat;
	}

	@Override
	public void initSettings(PreferenceCategory category) {
		((EditTextPreference) category.findPreference(VBSWebTicketingSettings.PREF_EMAIL)).setText(settings.getEmail());
		((EditTextPreference) category.findPreference(VBSWebTicketingSettings.PREF_PASSWORD)).setText(settings.getPassword());
	}
}
