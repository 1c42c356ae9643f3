package com.ixvatro.efa.ticketing;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.Ticket;

import java.util.List;

/**
 * Builds the views and the settings section of one ticketing backend; a view the backend does
 * not build is null.
 */
public abstract class MobileTicketingUI {

	public interface TicketDetailsViewCallback {
		public void onTicketDetailsActionDeleteTicket(View view, Ticket ticket);

		public void onTicketDetailsActionRepurchaseTicket(View view, Ticket ticket);
	}

	/** The login dialog; null when the backend needs no login. */
	public Dialog generateWelcomeView(Context context, AuthenticatorCallback callback) {
		return null;
	}

	public LinearLayout generateTicketDetailsView(Ticket ticket, Context context, TicketDetailsViewCallback callback) {
		return null;
	}

	public View generateCommonPurchaseView(Context context, List<Ticket> tickets) {
		return null;
	}

	public View generateAvailableTicketsListHeaderView(Context context, List<Ticket> tickets) {
		return null;
	}

	public View generateAdditionalTicketOptionsView(Context context, Ticket ticket, AdditionalTicketOptionCallback callback) {
		return null;
	}

	public LinearLayout generateShoppingCartDisclaimer(Context context) {
		return null;
	}

	public boolean showButtonbarOnAdditionalticketOptionsView() {
		return true;
	}

	public boolean additionalTicketOptionsFooterViewEnabled(Ticket ticket) {
		return false;
	}

	/** The backend's section of the settings screen; null when it has no settings. */
	public PreferenceCategory generatePreferenceCatgory(Context context, PreferenceScreen parent) {
		return null;
	}

	public void initSettings(PreferenceCategory category) {
	}

	/** Writes the value of each text and check box preference of the category under its key. */
	public void saveSettings(PreferenceCategory category, SharedPreferences preferences) {
		SharedPreferences.Editor editor = preferences.edit();
		for (int i = 0; i < category.getPreferenceCount(); i++) {
			Preference p = category.getPreference(i);
			if (p instanceof EditTextPreference) {
				editor.putString(p.getKey(), ((EditTextPreference) p).getText());
			} else if (p instanceof CheckBoxPreference) {
				editor.putBoolean(p.getKey(), ((CheckBoxPreference) p).isChecked());
			}
		}
		editor.commit();
	}
}
