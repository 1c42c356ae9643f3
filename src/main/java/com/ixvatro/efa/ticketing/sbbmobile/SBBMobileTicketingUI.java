/*
 * Supplies the option views for the backend in the first file: a date picker for the two
 * day-ticket ids, a time picker and a date picker for the single-ticket id, and an optional
 * purchase button. The pickers write the user's choice straight into the ticket's validFrom, which
 * purchaseTicket turns into traveldate and traveltime. The purchase button tags a new Ticket built
 * from the first listed ticket with the wrapped backend's name, adds it to the shared
 * TicketingManager cart and starts purchase.
 */
package com.ixvatro.efa.ticketing.sbbmobile;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AdditionalTicketOptionCallback;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class SBBMobileTicketingUI extends MobileTicketingUI {

	/**
	 * Backend whose name is set on tickets bought through the common purchase button.
	 */
	SBBMobileTicketing ticketing;
	
	
	public SBBMobileTicketingUI(SBBMobileTicketing ticketing){
		this.ticketing=ticketing;
	}
		
	/**
	 * Callers get null: this backend has no welcome dialog.
	 */
	@Override
	public Dialog generateWelcomeView(Context context,AuthenticatorCallback callback) {
		return null;
	}

	@Override
	public LinearLayout generateTicketDetailsView(Ticket ticket, Context context,MobileTicketingUI.TicketDetailsViewCallback cb) {
		return null;
	}

	@Override
	public View generateAdditionalTicketOptionsView(Context context,final Ticket ticket,AdditionalTicketOptionCallback callback) {
		LinearLayout ll=null;
				
		// Any other uid returns null; each call starts the pickers from a fresh Calendar set to
		// the current time.
		if (ticket.getUid().equals(SBBMobileTicketing.TICKET_ID_TAGESTICKET) ||
		    ticket.getUid().equals(SBBMobileTicketing.TICKET_ID_TAGESTICKET_ZENTRUM)){
			ll=new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setPadding(10,10,10,10);
			Calendar cal=Calendar.getInstance();
			addDatePicker(ll, cal, ticket);
		}else if (ticket.getUid().equals(SBBMobileTicketing.TICKET_ID_EINZELTICKET)){
			ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setPadding(10, 10, 10, 10);
			Calendar cal=Calendar.getInstance();
			// Both pickers share one Calendar, so a time change keeps the chosen date and a date
			// change keeps the chosen time; validFrom is not set until the user changes a picker.
			addTimePicker(ll, cal, ticket);
			addDatePicker(ll, cal, ticket);
		}
		
		return ll;
	}

	@Override
	public View generateCommonPurchaseView(final Context context, List<Ticket> tickets)
	{
		// Returns null when the config flag is off, when the list is empty, or when a non-null
		// purchasable-network list lacks the ticket's network; a null list allows every network.
		if (AppConfig.getInstance().Ticket_ShowGenercPurchaseButton==false)
			return null;
		
		Iterator<Ticket> it=tickets.iterator();
		if (!it.hasNext())
			return null;
		// Only the first ticket in the list is used.
		final Ticket ticket=it.next();
		
		//verify purchase allowed:
		boolean isPurchasable=true;
		if (AppConfig.getInstance().Ticketing_PurchasableNetworks!=null &&
				AppConfig.getInstance().Ticketing_PurchasableNetworks.contains(ticket.getTrafficNetworkId())==false){
			isPurchasable=false;
		}
		if(isPurchasable==false)
			return null;
		
		
		LinearLayout layoutCommonPurchaseButton=new LinearLayout(context);		
		layoutCommonPurchaseButton.setPadding(5, 5, 5, 5);
		layoutCommonPurchaseButton.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams=UIHelper.generateLLParamsWrapContentMatchParent();
		layoutParams.gravity=Gravity.RIGHT;	
		
		ImageButton imgButton=new ImageButton(context);
		imgButton.setImageResource(R.drawable.shopping_cart);
		imgButton.setBackgroundDrawable(null);
		imgButton.setPadding(10, 0, 10, 0);
		imgButton.setMinimumWidth(120);
		imgButton.setLayoutParams(layoutParams);
		
		layoutCommonPurchaseButton.addView(imgButton);
		layoutCommonPurchaseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ITicketingManager tm=TicketingManager.getInstance();
				// A failing inject is ignored, and the cart calls still run.
				try {
					tm.inject(context);
				} catch (MobileTicketingException e) {
				}
				Ticket t=new Ticket(ticket);
				t.setSelectedTicketingBackend(ticketing.getName());
				// The ticket is added to the cart before purchaseTickets, so it is part of the
				// purchase.
				tm.addToCart(t);
				tm.purchaseTickets();
			}
		});
		
		ImageView logoImage=new ImageView(context);
		// Converts 64 dp to pixels for the current density, e.g. 128 px at density 2.0.
		layoutParams=new LinearLayout.LayoutParams(
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, context.getResources().getDisplayMetrics()), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity=Gravity.RIGHT;		
		logoImage.setLayoutParams(layoutParams);
		logoImage.setPadding(0, 3, 5, 3);
		logoImage.setImageResource(R.drawable.sbb_logo);
		layoutCommonPurchaseButton.addView(logoImage);
		
		
		return layoutCommonPurchaseButton;
	}

	protected void addTimePicker(LinearLayout ll,final Calendar cal,final Ticket ticket) {
		TimePicker timePicker=new TimePicker(ll.getContext());		
		timePicker.setIs24HourView(true);		
		// Starts at the calendar's hour and minute in 24-hour view; each change writes the
		// combined date and time back to validFrom.
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minuteOfHour) {
				cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal.set(Calendar.MINUTE, minuteOfHour);
				ticket.setValidFrom(cal.getTime());					
			}
		});
		ll.addView(timePicker);		
	}

	protected void addDatePicker(LinearLayout ll,final Calendar cal,final Ticket ticket) {
		DatePicker datePicker=new DatePicker(ll.getContext());		
		// The month is 0-based, as in Calendar, so the values pass through unchanged in both
		// directions.
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				ticket.setValidFrom(cal.getTime());
				}

		});
		ll.addView(datePicker);		
	}
}
