/*
 * Builds the PIN request for RequestPinFragment and starts it as the "web.RequestPINProcess"
 * download with the fragment as listener, so the fragment's onResult later receives that same
 * process name. The request is a small XML string built from the stored active KVP, the quantity
 * of the selected ticket and the entered phone number.
 */
package de.norlalin.htd.android.lib.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;

import de.norlalin.htd.android.lib.AppController;
import de.norlalin.htd.android.lib.util.ConfigManager;
import de.norlalin.htd.android.lib.util.PaymentTaskLauncher;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.List;

class RequestPinClickListener2 implements View.OnClickListener {
    final RequestPinFragment fragment;
    RequestPinClickListener2(RequestPinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        SharedPreferences settings = fragment.getContext().getSharedPreferences("HTD", Activity.MODE_PRIVATE);
        // -1 is sent when no "ACTIVE_KVP" value has been stored in the "HTD" preferences.
        int activekvp = settings.getInt("ACTIVE_KVP", -1);
        // Stays 0 when no configured ticket name equals the first text of the current selection;
        // the loop stops at the first match.
        int tariffspace = 0;
        List<TicketProperties> tickets = ConfigManager.getInstance().getItems(0);
        String selectedTicket = AppController.getSelection().texts[0];
        for (TicketProperties prop : tickets) {
            if (prop.getName().equals(selectedTicket)) {
                tariffspace = prop.quantity;
                break;
            }
        }
        // For example, KVP 5, quantity 2 and number 123 give
        // <regData><kvp>5</kvp><tariffSpace>2</tariffSpace><mob>123</mob></regData>; only the
        // number is escaped, as it is the only free text typed by the user.
        String requestPinXml = "<regData><kvp>" + activekvp + "</kvp>";
        requestPinXml += "<tariffSpace>" + tariffspace + "</tariffSpace>";
        requestPinXml += "<mob>" + TextUtils.htmlEncode(fragment.phoneNumberField.getText().toString()) + "</mob>";
        requestPinXml += "</regData>";

        PaymentTaskLauncher.startDownload(fragment, fragment.getActivity(), "web.RequestPINProcess", requestPinXml, null, null, null, true, true, true, false);
    }
}
