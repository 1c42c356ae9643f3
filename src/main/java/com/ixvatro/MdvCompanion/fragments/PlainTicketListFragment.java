/*
 * Shows the fare tickets of the selected trip as a plain list, rebuilt on every resume.
 * updateTickets reads "SelectedTrip" and "Tickets" from GlobalDataManager and orders them by the
 * configured AppConfig ticket list, using the via variant when the trip has via points. Entries in
 * angle brackets become localized group headers, and "<Ticket.Zones>" also lists the trip's tariff
 * zones. Without a configured list, each ticket with a non-negative fare is shown; with no
 * tickets, a single placeholder is shown. A ticket key containing ".Taxi" can reveal a disclaimer
 * when the layout has one. Analytics start on layout and stop on destroy.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ticket.TicketView;

import java.util.ArrayList;

public class PlainTicketListFragment extends MdvFragment {

    private static final String STATE_TICKET_LIST = "Tickets.List";

    private View rootView;
    private LinearLayout header;
    private LinearLayout content;

    private TextView disclaimerMessage;

    public PlainTicketListFragment() {
        // Same section tag as the other constructor.
        this.sectionTag = "plainTicketList";
    }
    public PlainTicketListFragment(AppFragmentController appFragmentController) {
        super(appFragmentController);
        this.sectionTag = "plainTicketList";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root.
        this.rootView = inflater.inflate(R.layout.fragment_ticket_list_plain, null);
        this.initLayout();

        return this.rootView;
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        ((AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle(R.string.plain_ticket_list_fragment_title);

        header = (LinearLayout) this.rootView.findViewById(R.id.ticket_lsit_header);
        content = (LinearLayout) this.rootView.findViewById(R.id.ticket_list_content);

        rootView.findViewById(R.id.line_disruption_list_root);


        //start GoogleAnalytics
        String analyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
        // Analytics start only when a non-empty UA id is configured.
        if (analyticsUA != null && analyticsUA.length() > 0) {
            StateManager.getInstance().startGoogleAnalytics(analyticsUA, getActivity());
        }

        // Looked up by name at runtime, so layouts without this id still work; the result is 0
        // when it is absent, leaving disclaimerMessage null and the taxi disclaimer skipped.
        int resID = this.getResources().getIdentifier("ticket_list_disclaimer", "id", this.getActivity().getPackageName());
        if (resID > 0) {
            this.disclaimerMessage = (TextView) this.rootView.findViewById(resID);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the start in initLayout.
        StateManager.getInstance().stopGoogleAnalytics();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The state is changed before the list is rebuilt.
        StateManager.getInstance().changeToState("Trip.Tickets");

        this.updateTickets();
    }

    /**
     * Both containers are emptied first, so repeated resumes do not stack views.
     */
    protected void updateTickets() {

        this.header.removeAllViews();

        // The selected trip must be stored before the fragment resumes, since it is used without a
        // null check below.
        Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");

        // The header is cleared and hidden on every update; only content gets views.
        this.header.setVisibility(View.GONE);

        this.content.removeAllViews();

        //show default tickets
        ArrayList<Ticket> tickets = (ArrayList<Ticket>) GlobalDataManager.getInstance().getGlobalValue("Tickets");

        String[] ticketList;
        // The via list is used only when the trip has via indices and that list is configured;
        // otherwise the default list is used, which may be null.
        if(trip.getViaIndices() != null && trip.getViaIndices().size() > 0 && AppConfig.getInstance().Ticket_List_For_Via != null) {
            ticketList = AppConfig.getInstance().Ticket_List_For_Via;
        }
        else {
            ticketList = AppConfig.getInstance().Ticket_List;
        }

        boolean hasTaxi = false;

        if (tickets != null && tickets.size() > 0) {
            if (ticketList != null) {
                //parse the ticket parameter string [], where values are either
                // group name <...> or ticket keys
                for (int i = 0; i < ticketList.length; i++) {
                    if (ticketList[i].startsWith("<")) {

                        // Strips the first and last characters, so "<Ticket.Zones>" becomes the
                        // translation key "Ticket.Zones".
                        String group = ticketList[i].substring(1, ticketList[i].length() - 1);
                        String translated = I18n.get(group);

                        TextView tv = new TextView(this.getActivity());
                        tv.setTextColor(Color.BLACK);
                        tv.setPadding(10, 10, 10, 10);
                        tv.setBackgroundResource(R.drawable.emphasized_bar_background);

                        tv.setText(translated);
                        this.content.addView(tv);

                        if (ticketList[i].equals("<Ticket.Zones>")) {
                            //as string
                            String zoneStr = "";
                            // Zones are joined with ", ", e.g. ["1", "2"] becomes "1, 2".
                            for (int j = 0; j < trip.getTariffZones().size(); j++) {
                                if (j > 0) {
                                    zoneStr += ", ";
                                }
                                zoneStr += trip.getTariffZones().get(j);
                            }

                            //add to the list
                            TextView zones = new TextView(this.getActivity());
                            zones.setPadding(10, 10, 10, 10);
                            zones.setText(zoneStr);
                            content.addView(zones);
                        }
                    } else {
                        // ticket name
                        for (Ticket ticket : tickets) {
                            // The taxi check scans all tickets again for each key entry in the
                            // list.
                            if (ticket.getKey().contains(".Taxi")) {
                                hasTaxi = true;
                            }

                            // Each matching ticket with a fare of 0 or more is added; a key listed
                            // twice shows its ticket twice.
                            if (ticket.getKey().equals(ticketList[i])) {
                                if (ticket.getFare() >= 0) {
                                    TicketView tv = new TicketView(this.getActivity(), R.style.EfaView, AppConfig.getInstance().Ticket_List_HideUnits);
                                    tv.setExpandPrice(true);
                                    tv.setTicket(ticket);

                                    this.content.addView(tv);
                                }
                            }
                        }
                    }
                }
            } else {
                // With no configured list, tickets appear in their stored order.
                for (Ticket ticket : tickets) {
                    if (ticket.getKey().contains(".Taxi")) {
                        hasTaxi = true;
                    }

                    if (ticket.getFare() >= 0) {

                        // create a new ticket view
                        TicketView tv = new TicketView(this.getContext(), R.style.EfaView, AppConfig.getInstance().Ticket_List_HideUnits);
                        tv.setExpandPrice(true);
                        tv.setTicket(ticket);

                        this.content.addView(tv);
                    }
                }
            }

            // Added after the tickets, independent of any "<Ticket.Zones>" header above.
            if (AppConfig.getInstance().Ticket_List_Show_Zones) {
                LinearLayout zoneLayout = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.plain_ticket_zone_layout, this.content, false);

                TextView zoneTitle = (TextView)zoneLayout.findViewById(R.id.zone_title);
                zoneTitle.setText(this.getContext().getResources().getString(R.string.passed_through_zone));

                TextView zoneText = (TextView)zoneLayout.findViewById(R.id.zone_text);

                StringBuilder sb = new StringBuilder();
                for (String zone : trip.getTariffZones()) {

                    sb.append(zone);
                    sb.append(",");
                    sb.append(" ");
                }
                // Drops the trailing ", ": ["A", "B"] builds "A, B, " and is cut to "A, B"; with
                // no zones the length stays 0.
                sb.setLength(Math.max(sb.length() - 2, 0));

                zoneText.setText(sb.toString());

                this.content.addView(zoneLayout);
            }
        } else {
            // The placeholder shows a fare of 0 with the localized "NoTicketInformation" text.
            Ticket t = new Ticket();
            t.setName(I18n.get("NoTicketInformation"));
            t.setFare(0.0f);

            // create a new ticket view
            TicketView tv = new TicketView(this.getContext(), R.style.EfaView, AppConfig.getInstance().Ticket_List_HideUnits);
            tv.setExpandPrice(true);

            tv.setTicket(t);

            this.content.addView(tv);
        }

        // Otherwise the disclaimer's visibility is left as it was.
        if (this.disclaimerMessage != null && hasTaxi) {
            this.disclaimerMessage.setText(R.string.taxi_ticket_disclaimer_message);
            this.disclaimerMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu item, home included, acts as back; returning false lets other handlers see the
        // item too.
        this.getActivity().onBackPressed();
        return false;
    }
}
