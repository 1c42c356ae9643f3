/*
 * Shows the fares for the trip stored in global data: a header with the selected trip and a
 * content list of ticket rows, ordered and grouped by AppConfig.Ticket_List. onCreate finds the
 * views, sets up the action bar, starts analytics when an ID is configured and looks up an
 * optional disclaimer view by name. onResume switches the state and calls updateTickets, which
 * rebuilds both containers from the "SelectedTrip" and "Tickets" global values. onDestroy stops
 * analytics.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ticket.TicketView;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.List;

/**
 * the ticket list activity
 */
public class TicketListPlainActivity extends Activity 
{	
	//! the states used in this activity
	private static final String STATE_TICKET_LIST = "Tickets.List";
	 /**
	  * Holds the trip view for the selected trip; it is hidden when no trip is stored.
	  */
	 private LinearLayout header;
	 /**
	  * Receives the headings and ticket rows built by updateTickets.
	  */
	 private LinearLayout content;
	 /**
	  * Stays null when the layout has no ticket_list_disclaimer view.
	  */
	 private TextView disclaimerMessage;
	 /**
	  * controller for the ActionBar
	  */
	  private ActionBarController actionBar;

	  /**
	   * get the actionBar
	   */
	  public ActionBarController getActionBarController() {
	      return this.actionBar;
	  }
	  
	  /**
	   * called when the activity is created
	   */
	   @Override
	   protected void onCreate(Bundle savedInstanceState) 
	   {
	     requestWindowFeature(Window.FEATURE_NO_TITLE);
	     
	     super.onCreate(savedInstanceState);
	     setContentView(R.layout.ticket_list_plain);
	     
	     this.header= (LinearLayout)findViewById(R.id.ticket_lsit_header);
	     this.content= (LinearLayout)findViewById(R.id.ticket_list_content);

	    // set up the action bar
	   final View parent = findViewById(R.id.line_disruption_list_root);

	   setActionBar(new ActionBarController(parent,R.id.action_bar_icon,
	      R.id.action_bar_title_text,
	      R.id.action_bar_action_container));

	  AppConfig cfg=AppConfig.getInstance();
	  
	   // Start google analytics
	   String googleAID=cfg.GoogleAnalytics_UA;

	   // Analytics starts only for a non-null, non-empty ID.
	   if ((googleAID!=null)&&(googleAID.length()>0))
	     StateManager.getInstance().startGoogleAnalytics(googleAID, this.getApplication());

	   // getIdentifier returns 0 when the layout defines no such id, so the disclaimer is optional
	   // per layout.
	   int resID=getResources().getIdentifier("ticket_list_disclaimer", "id", this.getPackageName());
	   
	   if (resID>0)
	   {
		   this.disclaimerMessage=(TextView)findViewById(resID);
	   }
	 }  
	   
	   @Override
	   protected void onDestroy()
	   {
		   super.onDestroy();   
		   
		   // Stop google analytics
		   StateManager.getInstance().stopGoogleAnalytics();
	   }
	   
	  @Override
	  public void onPause()
	  {
	    super.onPause();
	  }
	  
	@Override
	public void onResume()
	{
	  super.onResume();
	  StateManager.getInstance().changeToState(STATE_TICKET_LIST);
	  // The lists are rebuilt on every resume so that they reflect the current global data.
	  this.updateTickets();
	  this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
 	}
	
	public void setActionBar(ActionBarController actionBar) {
	      this.actionBar = actionBar;
	}
	
	/**
	 * Has three cases: no tickets shows a single placeholder row; a configured Ticket_List gives
	 * the order and headings; otherwise every ticket with a non-negative fare is shown in list
	 * order.
	 */
	protected void updateTickets()
	{
		// Both containers are emptied first because this runs on every resume.
		header.removeAllViews();
		Trip trip=(Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		if (trip==null)
			header.setVisibility(View.GONE);
		else
		{
	 		TripView tv=new TripView(getApplicationContext(),R.layout.trip_view_centered);
			tv.setTrip(trip);
			header.addView(tv);
		}
		content.removeAllViews();
		@SuppressWarnings("unchecked")
		List<Ticket>tickets=(List<Ticket>)GlobalDataManager.getInstance().getGlobalValue("Tickets");
		String[]ticketList=AppConfig.getInstance().Ticket_List;
		
		// check tickets:
		boolean hasTaxi=false;
		// The placeholder is a fare-0 ticket named by the NoTicketInformation translation.
		if (tickets == null || tickets.size()==0)
		{
			Ticket t =new Ticket();
			t.setName(I18n.get("NoTicketInformation"));
			t.setFare(0);
			TicketView tv=new TicketView(this, R.style.EfaView, AppConfig.getInstance().Ticket_List_HideUnits);
			tv.setExpandPrice(true);
			tv.setTicket(t);
			content.addView(tv); 
		}
		else if (ticketList!=null)
		{	
			// Entries wrapped in angle brackets become headings; all other entries are ticket keys
			// that pick matching tickets.
			for (int i=0;i<ticketList.length;i++)
			{
				if (ticketList[i].startsWith("<"))
				{
					// Strips the first and last character, so "<Ticket.Zones>" becomes the
					// translation key "Ticket.Zones".
					String group=ticketList[i].substring(1,ticketList[i].length()-1);
					String translated=I18n.get(group);
					TextView tv=new TextView(this.getApplicationContext());
					tv.setTextColor(0xFF000000);
					tv.setPadding(10, 10, 10, 10);
					tv.setBackgroundResource(R.drawable.emphasized_bar_background); 
					tv.setText(translated);
					content.addView(tv);
					// Under the zones heading it adds the trip's tariff zones joined with ", ",
					// e.g. zones 1, 2 and 3 give "1, 2, 3".
					if (ticketList[i].equals("<Ticket.Zones>") && trip!=null)
					{
						String zoneStr="";
						for (int j=0;j<trip.getTariffZones().size();j++)
						{
							if (j>0)
								zoneStr+=", ";
							zoneStr+=trip.getTariffZones().get(j);
						}
						TextView zones=new TextView(this.getApplicationContext());
						zones.setPadding(10, 10, 10, 10);
						zones.setText(zoneStr);
						content.addView(zones);
					}						
 				}
				else for (Ticket ticket : tickets)
				{
					// The taxi check scans every ticket for each key entry, so taxi detection does
					// not depend on whether the taxi ticket is listed.
					if (ticket.getKey().contains(".Taxi"))
						hasTaxi=true;
					// Tickets whose key is not in Ticket_List are never shown; a key listed twice
					// is shown twice.
					if (ticket.getKey().equals(ticketList[i]))
					{
						
						// Tickets with a negative fare are left out.
						if (ticket.getFare()>=0)
						{
							TicketView tv=new TicketView(this, R.style.EfaView, AppConfig.getInstance().Ticket_List_HideUnits);
							tv.setExpandPrice(true);
							tv.setTicket(ticket);
							content.addView(tv); 
						}
					}
				}
			}
		}
		else for (Ticket ticket : tickets)
		{
			// Without a configured list, every ticket is considered in its stored order.
			if (ticket.getKey().contains(".Taxi"))
				hasTaxi=true;
			if (ticket.getFare()>=0)
			{
		  		TicketView tv=new TicketView(this, R.style.EfaView, AppConfig.getInstance().Ticket_List_HideUnits);
		  		tv.setExpandPrice(true);
				tv.setTicket(ticket);
				content.addView(tv);
			}
		}
		// The disclaimer appears only when the layout has it and some ticket key contains ".Taxi".
		if (disclaimerMessage!=null && hasTaxi)
		{
			disclaimerMessage.setText(R.string.taxi_ticket_disclaimer_message);
			disclaimerMessage.setVisibility(View.VISIBLE);
		}
	}
}
