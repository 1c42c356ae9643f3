/*
 * Fills a trip's ticket text view from its first ticket, formatting the fare with an optional unit
 * prefix and cart icon, and shows a "no purchasable tickets" message or hides the view when the
 * trip has no tickets. AppConfig flags decide whether units, cart icons and the message appear.
 * The other two methods return nothing to the caller: one leaves its event unchanged, the other
 * returns an empty list.
 */
package com.ixvatro.efa.ui.views.trip;

import android.view.View;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;

public class TripCustomizer {

    public void refreshTicketInfo( TextView ticketInfo, Trip trip) {
        // Starts visible on every call, so a view that was hidden for an earlier trip reappears;
        // only the no-tickets branch may hide it again.
        ticketInfo.setVisibility(View.VISIBLE);

        // Only the first ticket is shown, whatever the number of tickets.
        if ( trip.getTickets().size()>0 ) {
            Ticket ticket = trip.getTickets().get(0);

            // A negative fare leaves the view visible with empty text.
            if ( ticket.getFare()>=0 ) {
                if ( AppConfig.getInstance().TripView_ShowTicketsUnitName ) {
                    String txt = ticket.getUnits();
                    if ((txt != null) && (txt.length() > 0))
                        txt += " / ";
                    else
                        txt = "";
                    // For units "Zone A" and a formatted fare "2.50", the text becomes "Zone A /
                    // 2.50  "; with empty or null units it is "2.50  ". The two trailing spaces
                    // keep the text apart from the end drawable.
                    txt += ticket.getFormattedFare() + "  ";
                    ticketInfo.setText(txt);
                }
                else
                    ticketInfo.setText(ticket.getFormattedFare() + "  ");


                if (AppConfig.getInstance().TripView_ShowShoppingCartIcon)
                    ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tripview_shopping_cart, 0);
            }
            else {
                ticketInfo.setText("");
            }
        }
        else {
            // The message and the no-cart icon appear only for public-transport trips, and only
            // when cart icons are enabled; in every other case the view is hidden.
            if ( !trip.isIndividualTransportTrip() && trip.getTickets().size()==0 && AppConfig.getInstance().TripView_ShowShoppingCartIcon) {
                ticketInfo.setText(R.string.ticketing_no_purchasable_tickets_of_trip);
                // Appends the same two-space gap after the resource text that fares get before the
                // icon.
                ticketInfo.setText(ticketInfo.getText() + "  ");
                ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tripview_no_shopping_cart, 0);

            } else {
                ticketInfo.setVisibility(View.GONE);
            }
        }
    }

    public void addSpecialAttributes(TripEvent tripEvent) {
    }

    /**
     * A new empty list is returned on each call, so callers get no properties and may change the
     * result without affecting later calls.
     */
    public ArrayList<String> getPropertiesToShowIconsFor() {
        ArrayList<String>list = new ArrayList<String>();
        return list;
    }

}
