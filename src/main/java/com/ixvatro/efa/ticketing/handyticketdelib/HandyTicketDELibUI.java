/*
 * Supplies the settings and ticket-list views for the HandyTicketDE backend held in ticketing. The
 * settings category holds only a traffic-network chooser. It is attached to the parent screen only
 * when configuration allows network changes, and otherwise the method returns null. The chooser's
 * summary names the network stored in an app preference. Choosing a new network refreshes the
 * summary and drops the htdlib_synchronized preference. Both ticket-list views come from
 * createGenericPurchaseView, which offers a one-tap purchase of the first single ticket, while the
 * welcome and details views are null.
 */
package com.ixvatro.efa.ticketing.handyticketdelib;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.MDVPreferenceCategory;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;
import java.util.Map;

public class HandyTicketDELibUI extends MobileTicketingUI
{
	/**
	 * This backend's name tags the preference category and the tickets bought through the generic
	 * purchase button.
	 */
	HandyTicketDELib ticketing;
	
	public HandyTicketDELibUI(HandyTicketDELib ticketing)
	{
		this.ticketing = ticketing;
	}

	@Override
	public PreferenceCategory generatePreferenceCatgory(Context context, PreferenceScreen parent)
	{
		final PreferenceScreen fParent = parent;
		
		final MDVPreferenceCategory cat = new MDVPreferenceCategory(context);
		cat.setMdvExtra(ticketing.getName());
		cat.setTitle(R.string.handy_ticket_de);
		cat.setOrderingAsAdded(true);

		// Stays null unless network changes are allowed, and that decides below whether the
		// category is attached at all.
		Preference prefTraficNetwork = null;
		if(com.ixvatro.common.util.AppConfig.getInstance().HandyTicketDE_AllowTrafficNetworkChange)
		{
			prefTraficNetwork = generateChooseNetworkButton(cat, context);
			// An explicit order of Integer.MAX_VALUE places the button after the category's other
			// preferences.
			prefTraficNetwork.setOrder(Integer.MAX_VALUE);
		}
		
		// The category is attached to the parent only when it has content, so callers must handle
		// a null return.
		if(prefTraficNetwork != null)
		{
			fParent.addPreference(cat);
			if(prefTraficNetwork != null) cat.addPreference(prefTraficNetwork);
		}
		else
		{
			return null;
		}
		
		return cat;
	}
	
	private Preference generateChooseNetworkButton(PreferenceCategory cat, Context context)
	{
		final Preference chooseNetworkButton = new Preference(context);
		chooseNetworkButton.setKey("HandyTicketDEChooseNetworkButton");
		chooseNetworkButton.setTitle(R.string.handy_ticket_prefs_trafficnetwork);
		
		final Context fContext = context;

		// The summary text holds a $TRAFFIC_NETWORK$ placeholder. It is replaced by the localised
		// name of the stored network, or by the localised "None" when nothing is stored.
		String summary = context.getString(R.string.handy_ticket_prefs_trafficnetwork_summary);
		if(ProfileManager.getInstance(context).getAppPreference("Ticketing.HandyTicketDE.UserSelectedTrafficNetwork")!=null)
		{
			// The stored value must parse as an integer that is a key of the available-networks
			// map.
			int selectedKVP =  Integer.parseInt(ProfileManager.getInstance(context).getAppPreference("Ticketing.HandyTicketDE.UserSelectedTrafficNetwork"));
			Map<Integer, HTDTrafficNetworkSelectionDialog.TrafficNetwork> availableTrafficNetworks = HTDTrafficNetworkSelectionDialog.getAvailableTrafficNetworks(context);
			
			// For example, a network whose net field is X is looked up under the I18n key
			// HandyTicketDE.TN.X.
			String replacement = I18n.get("HandyTicketDE.TN."+availableTrafficNetworks.get(selectedKVP).net);
			summary = summary.replace("$TRAFFIC_NETWORK$", replacement);
		}
		else summary = summary.replace("$TRAFFIC_NETWORK$", I18n.get("None"));
		
		chooseNetworkButton.setSummary(summary);
		
		// The click handler opens the selection dialog each time and returns true to mark the
		// click as handled.
		chooseNetworkButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(final Preference preference)
			{
				HTDTrafficNetworkSelectionDialog dialog = new HTDTrafficNetworkSelectionDialog(fContext, new HTDTrafficNetworkSelectionDialog.SelectionDialogListener()
				{
					@Override
					public void onDialogClosed(HTDTrafficNetworkSelectionDialog.TrafficNetwork newTrafficNetwork)
					{
						// A null network means the dialog closed without a choice, so the summary
						// and the sync preference stay untouched.
						if(newTrafficNetwork != null)
						{
							String summary = fContext.getString(R.string.handy_ticket_prefs_trafficnetwork_summary);
							// The summary is rebuilt from the stored preference, not from
							// newTrafficNetwork, so it shows only what the preference holds.
							if(ProfileManager.getInstance(fContext).getAppPreference("Ticketing.HandyTicketDE.UserSelectedTrafficNetwork")!=null)
							{
								int selectedKVP =  Integer.parseInt(ProfileManager.getInstance(fContext).getAppPreference("Ticketing.HandyTicketDE.UserSelectedTrafficNetwork"));
								Map<Integer, HTDTrafficNetworkSelectionDialog.TrafficNetwork> availableTrafficNetworks = HTDTrafficNetworkSelectionDialog.getAvailableTrafficNetworks(fContext);
								
								String replacement = I18n.get("HandyTicketDE.TN."+availableTrafficNetworks.get(selectedKVP).net);
								summary = summary.replace("$TRAFFIC_NETWORK$", replacement);
							}
							else summary = summary.replace("$TRAFFIC_NETWORK$", I18n.get("None"));
							
							chooseNetworkButton.setSummary(summary);
							
							// Each new network choice removes the htdlib_synchronized preference.
							ProfileManager.getInstance(fContext).removeAppPreference("htdlib_synchronized");
						}
					}
				});
				dialog.show();
				
				return true;
			}
		});
		
		return chooseNetworkButton;
	}

	@Override
	public Dialog generateWelcomeView(Context context, AuthenticatorCallback callback)
	{
		return null;
	}

	/**
	 * Returns null when the config flag is off or no ticket qualifies. It also returns null when
	 * the first qualifying ticket's network is not purchasable. Otherwise it returns a header
	 * built for the first qualifying ticket only.
	 */
	protected View createGenericPurchaseView(final Context context, final List<Ticket> tickets)
	{
		LinearLayout linearLayout = null;
		
		if(AppConfig.getInstance().Ticket_ShowGenercPurchaseButton)
		{
			for(final Ticket ticket : tickets)
			{
				// A ticket qualifies if its key is exactly SINGLE_TICKET, or if its name contains
				// the configured identifier. The name is checked only when that identifier is set.
				if(ticket.getKey().equals("SINGLE_TICKET")
				|| (AppConfig.getInstance().Ticket_SingleTicketIdentifier != null
				 && ticket.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)))
				{
					boolean networkAllowed;
					
					// With no purchasable-networks list configured, every network is allowed.
					if(AppConfig.getInstance().Ticketing_PurchasableNetworks != null)
						networkAllowed = AppConfig.getInstance().Ticketing_PurchasableNetworks.contains(ticket.getTrafficNetworkId());				
					else
						networkAllowed = true;
					
					// Only the first qualifying ticket is ever checked. A disallowed network ends
					// the method with null, because the layout is built only after this check.
					if(!networkAllowed)
						return linearLayout;
					
					linearLayout = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.handy_ticket_list_header, null);
					
					LinearLayout.LayoutParams layoutParams = UIHelper.generateLLParamsWrapContentMatchParent();			
					layoutParams.weight = 1;
					
					TextView hdTitle = (TextView)linearLayout.findViewById(R.id.header_title);
					hdTitle.setText(context.getString(R.string.ticketingGenericPurchaseButton));
					hdTitle.setLayoutParams(layoutParams);		
					
					layoutParams = UIHelper.generateLLParamsWrapContentMatchParent();			
					ImageButton purchaseButton = (ImageButton)linearLayout.findViewById(R.id.purchase_button);
					purchaseButton.setImageResource(R.drawable.shopping_cart);
					purchaseButton.setLayoutParams(layoutParams);
										
					purchaseButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							ITicketingManager tManager = TicketingManager.getInstance();
							try
							{
								// A failure to inject the context is ignored, and the purchase
								// goes ahead anyway.
								tManager.inject(context);
							}
							catch (MobileTicketingException ex)
							{
							}
							
							// The cart receives a new Ticket built from the listed one, and this
							// backend is set as selected on that new object.
							Ticket tandem = new Ticket(ticket);
							tandem.setSelectedTicketingBackend(ticketing.getName());
							tManager.addToCart(tandem);
							tManager.purchaseTickets();
						}
					});
									
					// Stops after the first qualifying ticket, so at most one purchase header is
					// built.
					break;
				}
			}
		}
		
		return linearLayout;
	}
	
	@Override
	public View generateAvailableTicketsListHeaderView(Context context, List<Ticket> tickets)
	{
		return createGenericPurchaseView(context, tickets);
	}

	@Override
	public View generateCommonPurchaseView(Context context, List<Ticket> tickets)
	{
		return createGenericPurchaseView(context, tickets);
	}

	@Override
	public LinearLayout generateTicketDetailsView(Ticket ticket, Context context, TicketDetailsViewCallback callback)
	{		
		return null;
	}
}
