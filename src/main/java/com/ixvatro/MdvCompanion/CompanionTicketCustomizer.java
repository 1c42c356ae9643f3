/*
 * Builds the trip's ticket summary panel: it inflates a layout into ticketPanel, resolves its
 * child views by resource name at runtime, picks one single ticket from the trip and writes its
 * name, price and units into the panel. The method returns true only when such a ticket is found;
 * with no tickets or no match it hides ticketPanel and returns false. Every other override passes
 * straight through to TicketingCustomizer.
 */
package com.ixvatro.MdvCompanion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.ui.views.ticket.TicketingCustomizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompanionTicketCustomizer extends TicketingCustomizer {

    @Override
    public boolean fillTicketSummaryViewForTrip(Context context, Trip trip, View ticketPanel, View.OnClickListener tripTicketsClickListener, View.OnClickListener ticketAppClickListener) {
        LayoutInflater li = LayoutInflater.from(context);
        // The parent is passed only to supply layout params; attachToRoot is false, so the panel
        // is added by hand below.
        RelativeLayout panel = (RelativeLayout) li.inflate(R.layout.trip_detail_ticket_layout, ticketPanel instanceof ViewGroup ? (ViewGroup) ticketPanel : null, false);
        // The panel is inflated with ticketPanel as layout parent only when it is a ViewGroup;
        // otherwise nothing is attached.
        if (ticketPanel instanceof ViewGroup)
            ((ViewGroup) ticketPanel).addView(panel);

        // Ids are looked up by name rather than through R, and the title, detail and hint views
        // are null-checked before use.
        int resID = context.getResources().getIdentifier("trip_view_ticket_imagebutton", "id", context.getPackageName());
        ImageView view = (ImageView) panel.findViewById(resID);

        int amount = 0;

        Ticket singleTicket = null;

        resID = context.getResources().getIdentifier("trip_detail_ticket_title", "id", context.getPackageName());
        TextView ticketTitle = (TextView) panel.findViewById(resID);

        resID = context.getResources().getIdentifier("trip_detail_ticket_detail", "id", context.getPackageName());
        TextView ticketDetail = (TextView) panel.findViewById(resID);

        resID = context.getResources().getIdentifier("more_ticket_info", "id", context.getPackageName());
        TextView moreTicketInfo = (TextView) panel.findViewById(resID);

        // For any non-empty list amount becomes 1: three tickets give 1, one ticket gives 1; an
        // empty list hides the panel.
        if (trip.getTickets().size() > 0) {
            if (trip.getTickets().size() > 1)
                amount = 1;
            else {
                amount = trip.getTickets().size();
            }
        } else {
            ticketPanel.setVisibility(View.GONE);
            // The inflated panel is already added at this point; only the outer ticketPanel is
            // hidden.
            return false;
        }

        // Identify single ticket
        if (AppConfig.getInstance().Ticket_SingleTicketIdentifier != null) {
            for (Ticket ticket : trip.getTickets()) {
                if (ticket.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)) {
                    singleTicket = ticket;
                    break;
                }
            }
        } else {
            for (Ticket ticket : trip.getTickets()) {
                if ("SINGLE_TICKET".equalsIgnoreCase(ticket.getKey())) {
                    singleTicket = ticket;
                    break;
                }
            }
        }
        // When no ticket matches, the trip is treated like one without tickets.
        if (singleTicket == null) {
            ticketPanel.setVisibility(View.GONE);
            return false;
        }

        if (ticketTitle != null) {
            // Title is the name, a colon and a space, then the formatted price, e.g. name Adult
            // with price 2.50 gives Adult: 2.50.
            String title = singleTicket.getName() + ": " + singleTicket.getFormattedPrice();
            ticketTitle.setText(title);
        }

        // Detail is the unit name, a space and the units; when units are null the detail view is
        // hidden rather than left with layout text.
        if (ticketDetail != null && singleTicket.getUnits() != null) {
            String detail = singleTicket.getUnitName() + " " + singleTicket.getUnits();
            ticketDetail.setText(detail);
        } else if (ticketDetail != null) {
            ticketDetail.setVisibility(View.GONE);
        }

        if (AppConfig.getInstance().TripView_ShowTicketListHint && amount < trip.getTickets().size() && moreTicketInfo != null) {
        }
        return true;

    }

    @Override
    public String getPriceText(Ticket ticket, Map<String, List<Ticket>> ref) {
        return super.getPriceText(ticket, ref);
    }

    @Override
    public Ticket getMostImportantTicket(PartialTrip partialTrip) {
        return super.getMostImportantTicket(partialTrip);
    }

    @Override
    public Ticket getMostImportantTicket(Trip trip) {
        return super.getMostImportantTicket(trip);
    }

    @Override
    public Ticket getMostImportantTicket(TripEvent tripEvent) {
        return super.getMostImportantTicket(tripEvent);
    }

    @Override
    public Ticket createEmptyTripTicketFromPartialTrips() {
        return super.createEmptyTripTicketFromPartialTrips();
    }

    @Override
    public Ticket createTripTicketForTrip(Trip trip, HashMap<Integer, ArrayList<Ticket>> refMostImportantTickets) {
        return super.createTripTicketForTrip(trip, refMostImportantTickets);
    }

    @Override
    public String getMostImportantTicketKey(Trip trip) {
        return super.getMostImportantTicketKey(trip);
    }
}
