/*
 * Supplies the ticketing behaviour of the trip screens: starting the ticket list activities,
 * choosing which ticket represents a trip, merging the fares of partial trips into one trip
 * ticket, and filling the ticket summary and ticket info views. Every display decision reads flags
 * from the AppConfig singleton. Chiefly, Ticket_SingleTicketIdentifier switches between showing
 * all tickets whose name contains it and showing only the first ticket. createTripTicketForTrip
 * reaches the key and the empty ticket through the customizer instance stored in AppConfig rather
 * than through this object, so whichever instance is configured there supplies them. TicketView
 * renders each ticket row.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.template.TicketListActivity;
import com.ixvatro.template.TicketListPlainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TicketingCustomizer {

    /**
     * Opens the ticket list screen with a TripSelected extra; the intent is built on the
     * application context but started from the given activity.
     */
    public void showTicketing(Activity activity) {
        Intent intent = new Intent(activity.getApplicationContext(),
                TicketListActivity.class);
        intent.putExtra("TripSelected","foo");
        activity.startActivity(intent);
    }

    public void showTicketList(Activity activity) {
        Intent intent = new Intent(activity.getApplicationContext(),
                TicketListPlainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Takes the first ticket as listed, so the trip must hold at least one ticket. The two
     * overloads below do the same for a trip event and a partial trip.
     */
    public Ticket getMostImportantTicket(Trip trip) {
        Ticket ticket = trip.getTickets().get(0);
        return ticket;
    }


    public Ticket getMostImportantTicket(TripEvent tripEvent) {
        Ticket ticket = tripEvent.getTickets().get(0);
        return ticket;
    }


    public Ticket getMostImportantTicket(PartialTrip partialTrip) {
        Ticket ticket = partialTrip.getTickets().get(0);
        return ticket;
    }

    /**
     * The trip is not read; the configured key is returned, and a null value makes
     * createTripTicketForTrip return null.
     */
    public String getMostImportantTicketKey(Trip trip) {
        return AppConfig.getInstance().TripCalculation_PartialTripTripTicketKey;
    }

    /**
     * Starts at fare 0 so createTripTicketForTrip can add partial fares onto it. The key
     * SINGLE_TICKET is what getPriceText checks before adding touched zones.
     */
    public Ticket createEmptyTripTicketFromPartialTrips() {
        Ticket tripTicket = new Ticket();
        tripTicket.setName(I18n.get("Ticket.SINGLE_TICKET"));
        tripTicket.setKey("SINGLE_TICKET");
        tripTicket.setFare(0);
        return tripTicket;
    }



    /**
     * Sums one fare per partial trip into a fresh trip ticket. Artificial interchanges and
     * individual transport are skipped. In each other partial trip, the first ticket with a
     * non-negative fare whose key is null or contains the configured key is added. Example with
     * key K: a bus with tickets of fares -1 and 250 keyed AK adds 250, and a train with a 300
     * ticket and a null key adds 300, giving 550 and a count of 2.
     */
    public Ticket createTripTicketForTrip(Trip trip, HashMap<Integer, ArrayList<Ticket>> partialTripTickets) {
        Ticket tripTicket = null;
        int tripTicketCount = 0;

        String tripTicketKey = AppConfig.getInstance().Ticketing_Customizer.getMostImportantTicketKey(trip);

        if (tripTicketKey == null) {
            tripTicket = null;
        } else {
            tripTicket = AppConfig.getInstance().Ticketing_Customizer.createEmptyTripTicketFromPartialTrips();
            for (PartialTrip pt : trip.getPartialTrips()) {
                if (pt.isArtificialInterchange() ||
                        pt.isIndividualTransport()) {
                    continue;
                }
                for (Ticket ticket : pt.getTickets()) {
                    if (ticket.getFare() < 0) {
                        continue;
                    }
                    if (ticket.getKey() == null
                            || ticket.getKey().contains(tripTicketKey)) {
                        tripTicket.setFare(
                                tripTicket.getFare() + ticket.getFare());
                        tripTicketCount++;
                        // Only one ticket per partial trip may count; otherwise both the fare and
                        // the count would grow past one per partial trip.
                        break; // for loop
                    }
                }
            }
            // Only the number of entries in partialTripTickets is compared; with 3 entries and 2
            // matched partial trips the trip ticket is dropped.
            if (tripTicketCount != partialTripTickets.size()) {
                // every partialTrip must contain a ticket with the given key.
                tripTicket = null;
            }
        }
        return tripTicket;
    }

    /**
     * Appends ' (', the touched zones and ')' to the formatted fare, only for the combined
     * SINGLE_TICKET and only when a touched zones name is configured.
     */
    public String getPriceText(Ticket ticket, Map<String, List<Ticket>> sectionisedTickets) {
        String fare = ticket.getFormattedFare();
        if (AppConfig.getInstance().Ticket_TouchedZonesName!=null
                && ticket.getKey().equals("SINGLE_TICKET")) {
            fare += " (" + ticket.getTouchedZones() + ")";
        }
        return fare;
    }


    /**
     * Builds the ticket rows of a trip summary into ticketPanel and returns false only when the
     * trip has no tickets. A vertical container collects the ticket rows and an optional hint row,
     * while one-click cart buttons are added straight to ticketPanel beside it. isPurchasable ends
     * up holding the result for the last ticket checked, and the cart icon in the hint row depends
     * on it.
     */
    public boolean fillTicketSummaryViewForTrip(Context context, Trip trip, View ticketPanel,
                                                View.OnClickListener ticketClickListener,
                                                View.OnClickListener ticketPurchaseClickListener) {
        View tv;
        int count;
        boolean hasTickets = true;

        if (trip.getTickets().size() > 0) {
            LinearLayout moreTickets = new LinearLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 0.1f;
            moreTickets.setLayoutParams(params);
            moreTickets.setOrientation(LinearLayout.VERTICAL);

            boolean isPurchasable = false;
            // count is at most 1: without a single-ticket identifier only the first ticket is
            // shown. The hint below appears whenever the trip has more tickets than that.
            if (trip.getTickets().size() > 1) {
                count = 1;
            } else {
                count = trip.getTickets().size();
            }

            // With an identifier, every ticket whose name contains it gets its own row in the
            // container, whatever its fare, and each purchasable one adds its own cart button.
            if(AppConfig.getInstance().Ticket_SingleTicketIdentifier != null){
                for(Ticket ticket: trip.getTickets()){
                    if(ticket.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)){
                        isPurchasable = checkPurchasability(ticket);
                        tv = new TicketView(context, R.style.EfaView, R.layout.ticket_view_tripsummary);
                        ((TicketView) tv).setTicket(ticket);
                        LinearLayout.LayoutParams ticketParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        ticketParams.gravity = Gravity.CENTER_VERTICAL;
                        tv.setLayoutParams(ticketParams);
                        tv.setPadding(10, 10, 10, 10);
                        moreTickets.addView(tv);
                        // Runs inside the loop, so the moreTickets container is added only for
                        // the first matching ticket, while it has no parent yet.
                        if (ticketPanel instanceof ViewGroup && moreTickets.getParent() == null) {
                            ((ViewGroup) ticketPanel).addView(moreTickets);
                        }
                        tv.setOnClickListener(ticketClickListener);
                        if (AppConfig.getInstance().TicketView_ShowShoppingCartIcon && isPurchasable) {
                            ImageButton oneClickPurchase = new ImageButton(context);
                            LinearLayout.LayoutParams onClickParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            onClickParams.gravity = Gravity.CENTER;
                            oneClickPurchase.setScaleType(ImageButton.ScaleType.CENTER_INSIDE);
                            oneClickPurchase.setLayoutParams(onClickParams);
                            oneClickPurchase.setImageResource(R.drawable.tripview_shopping_cart);
                            oneClickPurchase.setOnClickListener(ticketPurchaseClickListener);
                            oneClickPurchase.setBackgroundDrawable(null);
                            if (ticketPanel instanceof ViewGroup) {
                                ((ViewGroup) ticketPanel).addView(oneClickPurchase);
                            }
                        }
                    }
                }
            }else {
                // Runs at most once because count is at most 1, so the container is added to
                // ticketPanel only once; a view that already has a parent cannot be added again. A
                // first ticket with a fare of 0 or less is skipped, and then nothing is added to
                // the panel although true is returned.
                for (int i = 0; (i < count); i++) {
                    Ticket ticket = trip.getTickets().get(i);
                    if (ticket.getFare() <= 0f) {
                        continue;
                    }
                    isPurchasable = checkPurchasability(ticket);
                    tv = new TicketView(context, R.style.EfaView, R.layout.ticket_view_tripsummary);
                    ((TicketView) tv).setTicket(ticket);
                    tv.setId(1708);
                    LinearLayout.LayoutParams ticketParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    ticketParams.gravity = Gravity.CENTER_VERTICAL;
                    tv.setLayoutParams(ticketParams);
                    tv.setPadding(10, 10, 10, 10);
                    moreTickets.addView(tv);
                    if (ticketPanel instanceof ViewGroup) {
                        ((ViewGroup) ticketPanel).addView(moreTickets);
                    }

                    tv.setOnClickListener(ticketClickListener);

                    if (AppConfig.getInstance().TicketView_ShowShoppingCartIcon && isPurchasable) {
                        ImageButton oneClickPurchase = new ImageButton(context);
                        LinearLayout.LayoutParams onClickParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        onClickParams.gravity = Gravity.CENTER;
                        oneClickPurchase.setScaleType(ImageButton.ScaleType.CENTER_INSIDE);
                        oneClickPurchase.setLayoutParams(onClickParams);
                        oneClickPurchase.setImageResource(R.drawable.tripview_shopping_cart);
                        oneClickPurchase.setOnClickListener(ticketPurchaseClickListener);
                        oneClickPurchase.setBackgroundDrawable(null);
                        if (ticketPanel instanceof ViewGroup) {
                            ((ViewGroup) ticketPanel).addView(oneClickPurchase);
                        }
                    }
                }
            }


            // Example: a trip with three tickets gives count 1 < 3, so the hint row is appended to
            // the container; both its text and its optional cart icon call ticketClickListener.
            if (AppConfig.getInstance().TripView_ShowTicketListHint && count < trip.getTickets().size()) {
                LinearLayout hintRow = new LinearLayout(context);
                hintRow.setOrientation(LinearLayout.HORIZONTAL);
                hintRow.setLayoutParams(new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));

                tv = new TextView(context);
                ((TextView) tv).setPadding(10, 0, 0, 20);
                ((TextView) tv).setText(I18n.get("ClickForMoreTicketInfo"));
                tv.setOnClickListener(ticketClickListener);
                hintRow.addView(tv);
                moreTickets.addView(hintRow);

                // This cart icon appears only when the separate one-click button is switched off.
                // It also needs at least one ticketing backend and a purchasable last checked
                // ticket.
                if(!AppConfig.getInstance().TicketView_ShowShoppingCartIcon
                        && AppConfig.getInstance().Ticketing_Backends != null
                        && AppConfig.getInstance().Ticketing_Backends.length > 0
                        && isPurchasable) {

                    ImageView shoppingCartIcon = new ImageView(context);
                    shoppingCartIcon.setImageResource(R.drawable.shopping_cart);
                    shoppingCartIcon.setPadding(10,2,40,25);
                    shoppingCartIcon.setOnClickListener(ticketClickListener);
                    hintRow.addView(shoppingCartIcon);
                }
            }
        } else {
            hasTickets = false;
        }
        return hasTickets;
    }

    /**
     * Fills the trip view's ticket info with the fare, optional units, name and cart icon, using a
     * button or a text view as chosen by TripView_ShowTicketButton. The frame is made visible
     * first. It is hidden again only for a trip without tickets that gets neither the no-purchase
     * notice nor the button.
     */
    public void refreshTicketInfo(View ticketingInfoFrame, Trip trip) {
        TextView ticketInfo;

        if (AppConfig.getInstance().TripView_ShowTicketButton) {
            ticketInfo = (Button) ticketingInfoFrame.findViewById(R.id.trip_view_ticket_button);
        } else {
            ticketInfo = (TextView) ticketingInfoFrame.findViewById(R.id.trip_view_ticket);
        }

        ticketingInfoFrame.setVisibility(View.VISIBLE);

        if (trip.getTickets().size() > 0) {
            // With an identifier, each matching ticket overwrites the same view, so the last
            // matching ticket in the list is what stays shown; no match leaves the text unchanged.
            if(AppConfig.getInstance().Ticket_SingleTicketIdentifier != null){
                for(Ticket ticket: trip.getTickets()){
                    if(ticket.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)){
                        if (ticket == null || ticket.getFare() < 0) {
                            ticketInfo.setText("");
                        } else {
                            if (AppConfig.getInstance().TripView_ShowTicketsUnitName) {
                                String txt = ticket.getUnits();
                                if ((txt != null) && (txt.length() > 0)) {
                                    txt += " / ";
                                }
                                txt += ticket.getFormattedFare() + "  ";
                                ticketInfo.setText(txt);
                            } else if (AppConfig.getInstance().TripView_ShowTicketButton) {
                                ticketInfo.setText(ticket.getFormattedFare());
                            } else {
                                ticketInfo.setText(ticket.getFormattedFare() + "  ");
                            }

                            if (AppConfig.getInstance().TripView_ShowTicketName) {
                                TextView ticketName;
                                ticketName = (TextView) ticketingInfoFrame.findViewById(R.id.trip_view_ticket_info);
                                ticketName.setText(ticket.getName());
                            }
                            if (AppConfig.getInstance().TripView_ShowShoppingCartIcon) {
                                ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tripview_shopping_cart, 0);
                            }
                        }

                    }
                }
            }
            else {
                Ticket ticket = getMostImportantTicket(trip);
                if (ticket == null || ticket.getFare() < 0) {
                    ticketInfo.setText("");
                } else {
                    // Non-empty units precede the fare with ' / ', so units '2' give '2 / ' plus
                    // the formatted fare plus two spaces. The button variant gets the fare without
                    // the trailing spaces.
                    if (AppConfig.getInstance().TripView_ShowTicketsUnitName) {
                        String txt = ticket.getUnits();
                        if ((txt != null) && (txt.length() > 0)) {
                            txt += " / ";
                        }
                        txt += ticket.getFormattedFare() + "  ";
                        ticketInfo.setText(txt);
                    } else if (AppConfig.getInstance().TripView_ShowTicketButton) {
                        ticketInfo.setText(ticket.getFormattedFare());
                    } else {
                        ticketInfo.setText(ticket.getFormattedFare() + "  ");
                    }

                    if (AppConfig.getInstance().TripView_ShowTicketName) {
                        TextView ticketName;
                        ticketName = (TextView) ticketingInfoFrame.findViewById(R.id.trip_view_ticket_info);
                        ticketName.setText(ticket.getName());
                    }
                    if (AppConfig.getInstance().TripView_ShowShoppingCartIcon) {
                        ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tripview_shopping_cart, 0);
                    }
                }
            }

        }
        else {
            // The no-purchase notice is only for trips that are not individual transport, and it
            // takes the no-cart drawable in place of the cart.
            if (!trip.isIndividualTransportTrip()
                    && trip.getTickets().size() == 0
                    && AppConfig.getInstance().TripView_ShowShoppingCartIcon) {
                ticketInfo.setText(R.string.ticketing_no_purchasable_tickets_of_trip);
                ticketInfo.setText(ticketInfo.getText() + "  ");
                ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.tripview_no_shopping_cart, 0);
            } else if (AppConfig.getInstance().TripView_ShowTicketButton) {
                ticketInfo.setText(I18n.get("Ticket.NotAvailable"));
            } else {
                ticketingInfoFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same ticket text as refreshTicketInfo, with these differences. The whole frame is hidden
     * when TripView_ShowTicketView is off, and the text always goes to trip_view_ticket. The name
     * view is made visible in the first-ticket case. A trip without tickets keeps the frame and
     * shows either the notice without a drawable or 'not available'.
     */
    public void refreshTicketInfoCompanion4(View ticketingInfoFrame, Trip trip) {
        if (!AppConfig.getInstance().TripView_ShowTicketView) {
            ticketingInfoFrame.setVisibility(View.GONE);
        }else {
            TextView ticketInfo;
            ticketInfo = (TextView) ticketingInfoFrame.findViewById(R.id.trip_view_ticket);
            ticketingInfoFrame.setVisibility(View.VISIBLE);

            if (trip.getTickets().size() > 0) {
                if(AppConfig.getInstance().Ticket_SingleTicketIdentifier != null){
                    for(Ticket ticket: trip.getTickets()){
                        if(ticket.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)){
                            if (ticket == null || ticket.getFare() < 0) {
                                ticketInfo.setText("");
                            } else {
                                if (AppConfig.getInstance().TripView_ShowTicketsUnitName) {
                                    String txt = ticket.getUnits();
                                    if ((txt != null) && (txt.length() > 0)) {
                                        txt += " / ";
                                    }
                                    txt += ticket.getFormattedFare() + "  ";
                                    ticketInfo.setText(txt);
                                } else if (AppConfig.getInstance().TripView_ShowTicketButton) {
                                    ticketInfo.setText(ticket.getFormattedFare());
                                } else {
                                    ticketInfo.setText(ticket.getFormattedFare() + "  ");
                                }

                                if (AppConfig.getInstance().TripView_ShowTicketName) {
                                    TextView ticketName;
                                    ticketName = (TextView) ticketingInfoFrame.findViewById(R.id.trip_view_ticket_info);
                                    ticketName.setText(ticket.getName());
                                }
                                if (AppConfig.getInstance().TripView_ShowShoppingCartIcon) {
                                    ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tripview_shopping_cart, 0);
                                }
                            }

                        }
                    }
                }
                else {
                    Ticket ticket = getMostImportantTicket(trip);
                    if (ticket == null || ticket.getFare() < 0) {
                        ticketInfo.setText("");
                    } else {
                        if (AppConfig.getInstance().TripView_ShowTicketsUnitName) {
                            String txt = ticket.getUnits();
                            if ((txt != null) && (txt.length() > 0)) {
                                txt += " / ";
                            }
                            txt += ticket.getFormattedFare() + "  ";
                            ticketInfo.setText(txt);
                        } else if (AppConfig.getInstance().TripView_ShowTicketButton) {
                            ticketInfo.setText(ticket.getFormattedFare());
                        } else {
                            ticketInfo.setText(ticket.getFormattedFare() + "  ");
                        }

                        if (AppConfig.getInstance().TripView_ShowTicketName) {
                            TextView ticketName;
                            ticketName = (TextView) ticketingInfoFrame.findViewById(R.id.trip_view_ticket_info);
                            ticketName.setVisibility(View.VISIBLE);
                            ticketName.setText(ticket.getName());
                        }
                        if (AppConfig.getInstance().TripView_ShowShoppingCartIcon) {
                            ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tripview_shopping_cart, 0);
                        }
                    }
                }

            }
            else {
                if (!trip.isIndividualTransportTrip()
                        && trip.getTickets().size() == 0
                        && AppConfig.getInstance().TripView_ShowShoppingCartIcon) {
                    ticketInfo.setText(R.string.ticketing_no_purchasable_tickets_of_trip);
                    ticketInfo.setText(ticketInfo.getText() + "  ");
                } else if (AppConfig.getInstance().TripView_ShowTicketButton) {
                    ticketInfo.setText(I18n.get("Ticket.NotAvailable"));
                } else {
                    ticketInfo.setText(I18n.get("Ticket.NotAvailable"));
                }
            }
        }
    }
    /**
     * A null Ticketing_PurchasableNetworks list means every ticket is purchasable; otherwise the
     * ticket's traffic network id must be in it.
     */
    protected boolean checkPurchasability(Ticket ticket) {
        return ((AppConfig.getInstance().Ticketing_PurchasableNetworks == null) ||
                AppConfig.getInstance().Ticketing_PurchasableNetworks.contains(
                        ticket.getTrafficNetworkId()));
    }
}
